/*
 * Euclidean distance, and smoothStep, which clamps x into the edge range and then eases it: x
 * halfway between the edges gives t 0.5 and a result of 0.5.
 */
package app.math

/**
 * Maths helpers.
 */
object MathUtil {
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    fun smoothStep(x: Float, e0: Float, e1: Float): Float {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3 - 2 * t)
    }
}
