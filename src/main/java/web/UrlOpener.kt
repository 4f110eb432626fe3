package web

object UrlOpener {
    /** Android opens URLs in the user's browser. */
    fun isSupported(): Boolean = true

    fun isWebPlatform(): Boolean = false
}
