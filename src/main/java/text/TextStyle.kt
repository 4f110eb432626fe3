package text

/** A font and a size. */
class TextStyle(val font: String, val size: Int)
