package windsock

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite

/**
 * Swings the sock with the wind, frame by frame while active: it hangs down in calm and stands out
 * level at 10 m/s and more, and flaps more the stronger the wind.
 */
class WindSockRenderer(private val container: DisplayObjectContainer, val sock: Sprite) {
    private var windSpeed = 0f
    private var active = false
    private var timeMs = 0L
    private val ticker = object : DisplayObject() {
        override fun tick(deltaMs: Long) {
            if (active) {
                timeMs += deltaMs
                update()
            }
        }
    }

    init {
        ticker.name = "windSockTicker"
        container.addChild(ticker)
        // Sets the calm pose before any wind arrives.
        update()
    }

    fun setWindSpeed(value: Float) {
        windSpeed = value
        update()
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun isActive(): Boolean = active

    private fun update() {
        // Rotation 90 hangs down and 0 stands level; at 5 m/s strength is 0.5, giving 45 degrees
        // before the flap.
        val strength = (windSpeed / 10f).coerceIn(0f, 1f)
        // The flap swings up to 8 degrees each way and scales with strength, so calm never flaps.
        val flap = 8f * strength * Math.sin(timeMs / 150.0).toFloat()
        sock.rotation = 90f - 90f * strength + flap
    }

    fun dispose() {
        active = false
        container.removeChild(ticker)
    }
}
