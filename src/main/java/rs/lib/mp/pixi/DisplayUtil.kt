package rs.lib.mp.pixi

/** Helpers on display objects. */
object DisplayUtil {
    /** Gives the object a copy of the colour transform; nothing for no object. */
    fun applyColorTransform(obj: DisplayObject?, ct: FloatArray) {
        // Copies the array, so later writes to the caller's array do not reach the object.
        obj?.colorTransform = ct.copyOf()
    }

    /** The unscaled size of the object's shapes, from its origin: width in out.x, height in out.y. */
    fun getSize(obj: DisplayObject, out: Point) {
        val r = Rect()
        // The one-element flag is shared across the recursion. Until a first quad sets it, r stays
        // zero, so a tree with no quad measures 0 by 0.
        bounds(obj, 0f, 0f, r, booleanArrayOf(false))
        out.x = r.width
        out.y = r.height
    }

    /** The bounds of the object's shapes in its own coordinates. */
    fun getBounds(obj: DisplayObject): Rect {
        val r = Rect()
        val any = booleanArrayOf(false)
        // Only the children are measured, so the object's own quad and offset do not count. Each
        // child's x and y still do.
        if (obj is DisplayObjectContainer) obj.children.forEach { bounds(it, 0f, 0f, r, any) }
        return r
    }

    private fun bounds(obj: DisplayObject, dx: Float, dy: Float, r: Rect, any: BooleanArray) {
        val x = dx + obj.x
        val y = dy + obj.y
        if (obj is Quad) {
            // The first quad sets the box, so the empty zero box is not merged in.
            if (!any[0]) {
                r.x = x; r.y = y; r.width = obj.width; r.height = obj.height
                any[0] = true
            } else {
                val minX = minOf(r.x, x)
                val minY = minOf(r.y, y)
                // Uses the old r.x and r.y, so they move only afterwards. Example: quads
                // (10,10,5,5) and (0,20,5,5) give x 0, y 10, width 15, height 15.
                r.width = maxOf(r.x + r.width, x + obj.width) - minX
                r.height = maxOf(r.y + r.height, y + obj.height) - minY
                r.x = minX
                r.y = minY
            }
        }
        if (obj is DisplayObjectContainer) obj.children.forEach { bounds(it, x, y, r, any) }
    }
}
