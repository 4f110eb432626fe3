package text

import rs.lib.mp.pixi.DisplayObject

/** Makes text fields. */
object TextFieldFactory {
    /** A line of text in a style; it shows as its placeholder (nothing drawn). */
    class TextField(val style: TextStyle) : DisplayObject() {
        /**
         * Only stored and read back; the field draws nothing for it.
         */
        private var text = ""

        fun setText(value: String) {
            text = value
        }

        fun getText(): String = text
    }

    @JvmStatic
    fun create(style: TextStyle): TextField = TextField(style)
}
