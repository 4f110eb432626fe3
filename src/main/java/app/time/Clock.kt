package app.time

/**
 * Numeric helpers.
 */
object Clock {
    /**
     * When min exceeds max, the result is max.
     */
    fun clamp(v: Float, min: Float, max: Float): Float = Math.min(Math.max(v, min), max)

    /** Where v lies between a and b, clamped to 0..1. */
    fun normalize(v: Float, a: Float, b: Float): Float = if (b == a) 0f else clamp((v - a) / (b - a), 0f, 1f)

    /** The 0..1 ramp of x between the times edge0 and edge1. */
    fun interpolate(edge0: Float, edge1: Float, x: Float): Float = normalize(x, edge0, edge1)

    /** A smooth 0..1 step of x from edge0 to edge1; edge0 > edge1 gives a falling step. */
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        val t = normalize(x, edge0, edge1)
        // Example: t = 0.25 gives 0.15625, and t = 0.5 gives 0.5.
        return t * t * (3f - 2f * t)
    }

    fun fractionInRange(v: Float, a: Float, b: Float): Float = normalize(v, a, b)

    /** The value moved at random by up to the spread either way, not below min. */
    fun randomize(v: Float, spread: Float, min: Float): Float = Math.max(min, v + (kotlin.random.Random.nextFloat() * 2 - 1) * spread)
}
