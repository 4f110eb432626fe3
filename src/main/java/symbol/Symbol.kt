package symbol

import app.welrivex.WelriVex
import palette.ColorScheme
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent
import textures.TextureRef

/**
 * A tappable thing on the street, standing at a world point: its art (a placeholder: a body of
 * symbolSize art units in its colour scheme's colour, with two wheels), and on a tap a label over
 * it for a while, which the subclass voices in onCreateLabel.
 */
open class Symbol(val welriVex: WelriVex, val symbolName: String, scale: Float) : Actor2d() {
    var symbolSize = 100f
    var symbolOffset = 0f
    var texture: TextureRef? = null
    var colorScheme: ColorScheme? = null
    val content = DisplayObjectContainer()
    var wheelFront: DisplayObject? = null
    var wheelBack: DisplayObject? = null
    var width = 0f
    var height = 0f
    var label: DisplayObject? = null
        private set
    private var labelAge = 0L
    /** Frames lived before the current one. */
    var age = 0
        private set
    private var ticked = false
    /**
     * Consumes the tap so nothing under the symbol also gets it, then hands it to doTap.
     */
    private val motionListener = EventListener<Any?> { e ->
        if (e is RsMotionEvent && e.isTap) {
            e.consumed = true
            doTap(e)
        }
    }

    init {
        name = symbolName
    }

    /** Builds the art and puts the symbol on the street. */
    fun start() {
        val body = Quad()
        body.name = "body"
        // Grey when no colour scheme is set, so colorScheme must be set before start() to show.
        body.color = colorScheme?.color ?: 0x808080
        // Body is symbolSize wide and 0.8 of it high; with 100 that is 100 by 80.
        body.setSize(symbolSize, symbolSize * 0.8f)
        // Centred on the symbol's x: with symbolSize 100 it spans -50..50.
        body.x = -symbolSize / 2f
        // Bottom edge sits symbolOffset above the symbol's point; with 100 and offset 0, y is -80.
        body.y = -symbolSize * 0.8f - symbolOffset
        content.addChild(body)
        wheelBack = wheel("wheelBack", -symbolSize / 2f)
        // x = size/2 - size/4 puts the wheel's right edge on the body's right edge: 25 for size
        // 100.
        wheelFront = wheel("wheelFront", symbolSize / 2f - symbolSize / 4f)
        content.scaleX = 1f
        addChild(content)
        setScale(scale)
        isInteractive = true
        onMotion.add(motionListener)
        welriVex.addActor(this)
        doStageAdded()
        onSetup()
    }

    private fun wheel(name: String, x: Float): Quad {
        val wheel = Quad()
        wheel.name = name
        wheel.color = 0x202020
        wheel.setSize(symbolSize / 4f, symbolSize / 4f)
        wheel.x = x
        wheel.y = -symbolSize / 4f
        content.addChild(wheel)
        return wheel
    }

    protected open fun doStageAdded() {}

    protected open fun onSetup() {}

    protected open fun onFirstTick(t: Long) {}

    /** A tap shows the label. */
    protected open fun doTap(e: RsMotionEvent) {
        // A second tap replaces the shown label and restarts its 2000 ms.
        label?.let { removeChild(it) }
        val q = Quad()
        q.name = "label"
        q.color = 0xffffe0
        q.setSize(symbolSize, symbolSize / 4f)
        q.x = -symbolSize / 2f
        q.y = -symbolSize * 1.5f
        addChild(q)
        label = q
        labelAge = 0
        onCreateLabel()
    }

    protected open fun onCreateLabel() {}

    /** Plays the effect panned by the symbol's place on the screen. */
    fun playSound(name: String, volume: Float) {
        val w = welriVex.view.viewWidth
        // Maps x over 0..width onto pan -1..1, clamped: width 800, x 200 gives -0.5. Zero width
        // gives centre.
        val pan = if (w > 0f) (x / w * 2f - 1f).coerceIn(-1f, 1f) else 0f
        welriVex.soundManager.playSound(name, volume, pan)
    }

    override fun tick(deltaMs: Long) {
        // The first tick is not counted, so age is the number of frames before the current one.
        if (ticked) age++ else ticked = true
        super.tick(deltaMs)
        label?.let {
            labelAge += deltaMs
            // The label goes on the first tick after more than 2000 ms have summed since the tap.
            if (labelAge > LABEL_MS) {
                removeChild(it)
                label = null
            }
        }
    }

    fun dispose() {
        // Removed first so a disposed symbol no longer hears taps.
        onMotion.remove(motionListener)
        parent?.removeChild(this)
        doDispose()
    }

    protected open fun doDispose() {}

    private companion object {
        const val LABEL_MS = 2000L
    }
}
