package app.color

/** Colour maths on colour transforms (eight floats: multipliers r, g, b, a, then offsets). */
object ColorMath {
    /** Makes the transform a solid fill of the colour rgb, in place. */
    fun fill(ct: FloatArray, rgb: Int) {
        // Zero multipliers drop the source colour and alpha multiplier 1 keeps its alpha. Example:
        // rgb 0xFF8000 gives offsets 1, 0.502, 0.
        ct[0] = 0f; ct[1] = 0f; ct[2] = 0f; ct[3] = 1f
        ct[4] = (rgb shr 16 and 0xff) / 255f
        ct[5] = (rgb shr 8 and 0xff) / 255f
        ct[6] = (rgb and 0xff) / 255f
        ct[7] = 0f
    }

    /** The two transforms one after the other: b applied to the result of a. */
    fun blend(a: FloatArray, b: FloatArray): FloatArray {
        val ct = FloatArray(8)
        for (i in 0 until 4) {
            ct[i] = a[i] * b[i]
            // a's offset passes through b's multiplier before b's offset adds: out = (x * a.m +
            // a.o) * b.m + b.o.
            ct[i + 4] = a[i + 4] * b[i] + b[i + 4]
        }
        return ct
    }

    /** A candle's flicker: a factor between 1 - amount and 1 that wavers freq radians a second. */
    fun flicker(time: Float, freq: Float, amount: Float): Float =
        1f - amount * (0.5f + 0.5f * kotlin.math.sin(time * freq))

    /** How much of the plain light stays at the light level (0 dark .. 1 full day): 0 in the dark, 1 by day. */
    fun lightFactor(level: Float): Float = level.coerceIn(0f, 1f)
}
