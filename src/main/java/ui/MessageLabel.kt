package ui

import rs.lib.mp.pixi.DisplayObjectContainer

/** A GL text label; refresh() sizes it to its text, in a placeholder font of fixed-size letters. */
class MessageLabel : DisplayObjectContainer() {
    var text = ""
    var width = 0f
        private set
    var height = 0f
        private set

    fun refresh() {
        // Ten units per character: "Hello" is 50 wide. Height is one 20-unit line, or 0 for empty
        // text. Call after every text change.
        width = text.length * CHAR_WIDTH
        height = if (text.isEmpty()) 0f else LINE_HEIGHT
    }

    private companion object {
        const val CHAR_WIDTH = 10f
        const val LINE_HEIGHT = 20f
    }
}
