package app.math

import app.core.FloatRange
import kotlin.random.Random

/** A random value in the range. */
fun randomFloat(range: FloatRange): Float = range.start + (range.end - range.start) * Random.nextFloat()

/** A random index, each drawn in proportion to its weight. */
fun randomWeightedIndex(weights: FloatArray): Int {
    // Example: weights 1 and 3 give r in [0, 4); r below 1 gives index 0, otherwise index 1.
    var r = Random.nextFloat() * weights.sum()
    for (i in weights.indices) {
        r -= weights[i]
        if (r < 0f) return i
    }
    // Reached when r never drops below zero, as with all weights zero; the last index is returned.
    return weights.size - 1
}
