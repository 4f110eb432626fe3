package rs.lib.mp.pixi

class Point(var x: Float = 0f, var y: Float = 0f) {
    fun set(p: Point) {
        x = p.x
        y = p.y
    }

    override fun toString() = "Point($x, $y)"
}
