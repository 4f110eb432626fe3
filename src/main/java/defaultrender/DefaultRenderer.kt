package defaultrender

import rs.lib.mp.pixi.DisplayObject

/** Draws display objects somewhere. */
interface DefaultRenderer {
    /**
     * Each implementation chooses where content is drawn.
     */
    fun render(content: DisplayObject)
}
