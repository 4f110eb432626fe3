package text

/**
 * The program's fonts: the placeholder text is drawn in the platform's default. (Canon names it
 * fonts.FontManager; a "fonts" package on the classpath hides Robolectric's system fonts.)
 */
object FontManager {
    /**
     * Always "default"; text styles carry this name as their font.
     */
    @JvmStatic
    fun getDefaultFont(): String = "default"
}
