package interpolation

import rs.lib.mp.pixi.Point

/** A piecewise-linear curve through (x, y) points sorted by x; flat beyond the ends. */
class Curve(private val points: Array<Point>) {
    fun valueAt(x: Float): Float {
        // An empty array throws NoSuchElementException.
        if (x <= points.first().x) return points.first().y
        for (i in 1 until points.size) {
            val b = points[i]
            if (x <= b.x) {
                val a = points[i - 1]
                // Here a.x < x <= b.x, so there is no division by zero: (0,0) and (10,20) at x 5
                // give 10.
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
            }
        }
        return points.last().y
    }
}
