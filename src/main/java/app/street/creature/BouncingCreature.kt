/*
 * Makes a street creature hop: after start, it waits delayTime, raises worldY along a triangle up
 * to amplitude and back over duration, then restores the starting height and stops. playEffect
 * plays one random effect name, with volume scaled by depth against welriVex.referenceZ and panned
 * from its screen position.
 */
package app.street.creature

import sound.SoundSettings as VolumeSettings
import app.welrivex.WelriVex
import tb.Creature
import util.RandomUtil
import kotlin.math.abs

abstract class BouncingCreature(private val streetCreatureContext: StreetCreatureContext): Creature(streetCreatureContext) {
    val welriVex: WelriVex
        get() = streetCreatureContext.welriVex

    private var startY: Float = 0f
    private var elapsed: Float = 0f
    private var delayTime: Float = 0f
    private var started: Boolean = false
    private var amplitude: Float = 40f
    private var duration: Float = 250f
    @JvmField
    public var effectNames: Array<String>? = null
    @JvmField
    public var volume: Float = 1f

    fun start() {
        if (started) return
        // Calls made during a bounce are ignored; the baseline height is captured only at the
        // start.
        startY = worldY
        started = true
        elapsed = 0f
    }

    protected fun playEffect() {
        val effects = landscapeView.getContext().getEffectSystem() ?: return
        val names = effectNames ?: return
        val name = RandomUtil.randomElement(names)
        var volume = volume * VolumeSettings.instance.getVolume()
        if (!welriVex.referenceZ.isNaN()) {
            // Volume falls with the square of depth: referenceZ 10 and worldZ 20 scale it by 0.25.
            volume *= welriVex.referenceZ * welriVex.referenceZ / (worldZ * worldZ)
        }
        // Screen x from 0 to the view width maps to a pan from -1 to 1; volume and pan are both
        // clamped before playing.
        val pan = 2 * (screenX / landscapeView.getViewWidth()) - 1
        effects.play("core/" + name, 1f.coerceAtMost(0f.coerceAtLeast(volume)), 1f.coerceAtMost((-1f).coerceAtLeast(pan)))
    }

    fun setDuration(duration: Float) {
        this.duration = duration
    }

    fun setDelayTime(delayTime: Float) {
        this.delayTime = delayTime
    }

    fun setAmplitude(amplitude: Float) {
        this.amplitude = amplitude
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (isDisposed()) return
        if (started) {
            elapsed += dt
            val d = duration
            // This local shadows the field and stays negative during the delay, so nothing moves
            // yet.
            var elapsed = elapsed - delayTime
            if (!(elapsed >= 0f)) {
                return
            }
            var t = elapsed / d
            if (t > 1f) {
                this.elapsed = 0f
                started = false
                this.worldY = startY
                return
            }
            val a = 0.5f
            // Triangle wave: t = 0.25 gives 0.5, so with amplitude 40 the creature sits 20 above
            // startY, peaking at t = 0.5.
            t = 2 * (a - abs(t - a))
            worldY = startY + t * amplitude
        }
    }
}
