package palette

/** A colour scheme: the colour a symbol's art is painted in. */
class ColorScheme(val color: Int)

/** The palette that symbols take their colours from, and colour helpers. */
class Palette {
    private val colors = intArrayOf(0x3d6fb6, 0xb63d6f, 0x6fb63d, 0xb6933d)
    private var next = 0

    /**
     * Hands out the four colours in turn; the fifth call gets the first again.
     */
    fun create(): ColorScheme = ColorScheme(colors[next++ % colors.size])

    companion object {
        val instance = Palette()

        // Channels in 0..1 pack as 0xRRGGBB: (1, 0.5, 0) gives 0xff7f00.
        @JvmStatic
        fun rgbToColor(r: Float, g: Float, b: Float): Int =
            ((r * 255).toInt() shl 16) or ((g * 255).toInt() shl 8) or (b * 255).toInt()
    }
}
