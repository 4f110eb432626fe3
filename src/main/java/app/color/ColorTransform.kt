package app.color

/**
 * A colour transform: multipliers (r, g, b, a) and offsets (r, g, b, a), 8 floats.
 */
class ColorTransform(r: Float, g: Float, b: Float, a: Float) {
    /** A tint: the colour (r, g, b) mixed in by a. */
    val values = floatArrayOf(1f - a, 1f - a, 1f - a, 1f, r * a, g * a, b * a, 0f)

    companion object {
        /** The 8 floats of the transform. */
        /** A transform that adds the brightness (a light that shines). */
        @JvmStatic
        fun create(light: Float): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, light, light, light, 0f)

        // Returns a copy, so changing the result leaves ct.values unchanged.
        @JvmStatic
        fun fromColor(ct: ColorTransform): FloatArray = ct.values.copyOf()

        /** A transform that only sets the alpha multiplier. */
        @JvmStatic
        fun withAlpha(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

        @JvmStatic
        fun copy(ct: FloatArray): FloatArray = ct.copyOf()

        /** The transform between a (t = 0) and b (t = 1), value by value. */
        @JvmStatic
        fun interpolate(a: FloatArray, b: FloatArray, t: Float): FloatArray =
            FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }

        /** A new transform: multipliers and offsets of ct scaled by the colour, channel by channel. */
        @JvmStatic
        fun multiply(ct: FloatArray, color: app.math.Vector4): FloatArray {
            // Starts from a copy, so ct itself is left unchanged.
            val result = ct.copyOf()
            for (i in 0 until 4) {
                result[i] = ct[i] * color.data[i]
                // Offsets scale too. Example: multiplier 1 and offset 0.4 with colour channel 0.5
                // become 0.5 and 0.2.
                result[i + 4] = ct[i + 4] * color.data[i]
            }
            // A new array each call; callers may change it freely.
            return result
        }
    }
}
