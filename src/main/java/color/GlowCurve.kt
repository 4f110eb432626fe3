package color

/**
 * A pulsing glow factor: a wave of the given period (seconds) between x and 1, at its top at
 * time 0.
 */
object GlowCurve {
    fun value(time: Float, period: Float, x: Float): Float {
        val wave = 0.5f + 0.5f * Math.cos(2.0 * Math.PI * time / period).toFloat()
        // With x 0.3: 1 at time 0, 0.3 at half a period.
        return x + (1f - x) * wave
    }
}
