package app.time

/**
 * Numeric helpers.
 */
object Clock {
    fun clamp(v: Float, min: Float, max: Float): Float = Math.min(Math.max(v, min), max)

    /** Where v lies between a and b, clamped to 0..1. */
    fun normalize(v: Float, a: Float, b: Float): Float = if (b == a) 0f else clamp((v - a) / (b - a), 0f, 1f)

    fun fractionInRange(v: Float, a: Float, b: Float): Float = normalize(v, a, b)

    /** The value moved at random by up to the spread either way, not below min. */
    fun randomize(v: Float, spread: Float, min: Float): Float = Math.max(min, v + (kotlin.random.Random.nextFloat() * 2 - 1) * spread)
}
