/*
 * Equal seeds give equal sequences of booleans and ints.
 */
package app.random

import kotlin.random.Random

/** A seeded random generator. */
class RandomSource(seed: Int) {
    private val random = Random(seed)

    fun nextBoolean(): Boolean = random.nextBoolean()

    /**
     * Returns 0 up to until, exclusive; until must be positive.
     */
    fun nextInt(until: Int): Int = random.nextInt(until)
}
