package rs.lib.mp.pixi

/**
 * The root of the display tree: its clear colour, and the pointer events it hands to what they hit.
 */
class Stage(val renderer: MpPixiRenderer) : DisplayObjectContainer() {
    var backgroundColor = 0x000000
    private var downX = 0f
    private var downY = 0f
    /** The object a press hit; its moves and release go to it, wherever they are (a drag). */
    private var pressed: DisplayObject? = null

    /** The clear colour as r, g, b. */
    fun clearColor(): FloatArray = floatArrayOf(
        (backgroundColor shr 16 and 0xff) / 255f,
        (backgroundColor shr 8 and 0xff) / 255f,
        (backgroundColor and 0xff) / 255f
    )

    /**
     * Hands the event to the topmost interactive object under it, then to its ancestors up to the
     * stage, until one consumes it. Returns the object hit. Moves and the release of a press go to
     * the object the press hit.
     */
    fun dispatchMotion(e: RsMotionEvent): DisplayObject? {
        if (e.isDown) {
            downX = e.x
            downY = e.y
        }
        // A tap is an up within 10 px of the last down on both axes. Example: down (100,100) and
        // up (109,95) is a tap; up (110,100) is not.
        e.tap = e.isUp && Math.abs(e.x - downX) < TAP_SLOP && Math.abs(e.y - downY) < TAP_SLOP
        // While a press is held, moves, ups and cancels go to the pressed object, not to what lies
        // under the pointer.
        val hit = if (!e.isDown && pressed != null) pressed else hitTest(e.x, e.y)
        if (e.isDown) pressed = hit
        // Cleared after the hit is chosen, so the release still reaches the pressed object.
        if (e.isUp || e.action == RsMotionEvent.CANCEL) pressed = null
        e.target = hit
        // A miss goes to the stage itself.
        var o: DisplayObject? = hit ?: this
        while (o != null && !e.consumed) {
            o.onMotion.dispatch(e)
            o = o.parent
        }
        return hit
    }

    private val motionFunctions = rs.lib.mp.event.FunctionSignal<RsMotionEvent?>(onMotion)

    /** The stage's motion events for function listeners (added and removed by reference). */
    fun getOnMotion() = motionFunctions

    private companion object {
        /**
         * In stage pixels.
         */
        const val TAP_SLOP = 10f
    }
}
