package palette

/** Colour helpers. */
object Palette {
    @JvmStatic
    fun rgbToColor(r: Float, g: Float, b: Float): Int =
        ((r * 255).toInt() shl 16) or ((g * 255).toInt() shl 8) or (b * 255).toInt()
}
