package util

import kotlin.random.Random

/** Unseeded random helpers. */
object RandomUtil {
    /** In [0, 1). */
    fun randomFloat(): Float = Random.nextFloat()

    fun nextFloat(): Float = Random.nextFloat()

    /**
     * In [from, until), the same as randomFloat(a, b).
     */
    fun nextFloat(from: Float, until: Float): Float = from + Random.nextFloat() * (until - from)

    /** In [a, b). */
    fun randomFloat(a: Float, b: Float): Float = a + (b - a) * Random.nextFloat()

    /** In [a, b], both ends included. */
    fun randomInt(a: Int, b: Int): Int = Random.nextInt(a, b + 1)

    /**
     * Throws on an empty array.
     */
    fun <T> randomElement(array: Array<T>): T = array[Random.nextInt(array.size)]
}
