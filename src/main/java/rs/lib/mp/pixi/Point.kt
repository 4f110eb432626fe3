package rs.lib.mp.pixi

/**
 * Mutable: set copies the values, not the reference.
 */
class Point(var x: Float = 0f, var y: Float = 0f) {
    /** A point at a pixel x (the renderer's sizes are whole pixels). */
    constructor(x: Int, y: Float) : this(x.toFloat(), y)

    fun set(p: Point) {
        x = p.x
        y = p.y
    }

    override fun toString() = "Point($x, $y)"
}
