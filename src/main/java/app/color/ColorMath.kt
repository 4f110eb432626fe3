package app.color

/** Colour maths on colour transforms (eight floats: multipliers r, g, b, a, then offsets). */
object ColorMath {
    /** Makes the transform a solid fill of the colour rgb, in place. */
    fun fill(ct: FloatArray, rgb: Int) {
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
            ct[i + 4] = a[i + 4] * b[i] + b[i + 4]
        }
        return ct
    }
}
