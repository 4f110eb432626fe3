package util

import kotlin.random.Random

/** Unseeded random helpers. */
object RandomUtil {
    fun nextFloat(): Float = Random.nextFloat()

    fun nextFloat(from: Float, until: Float): Float = from + Random.nextFloat() * (until - from)
}
