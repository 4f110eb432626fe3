package app.random

import kotlin.random.Random

/** Picks one of the values at random, each as likely as its weight. */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    /** The WeightedChooser spelling, with an Int whose meaning is not known; it changes nothing. */
    constructor(items: Array<Pair<Float, T>>, @Suppress("UNUSED_PARAMETER") n: Int) : this(items)

    fun pick(): T {
        // r is uniform in [0, total weight), where the total weight is the sum of all weights.
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((w, v) in items) {
            r -= w
            // Example: with weights 1 and 3 and r = 2.5, r falls to 1.5 and then to -1.5, so the
            // second value is picked.
            if (r < 0f) return v
        }
        // This is reached only when float rounding leaves r at or above 0. With no items, last()
        // throws.
        return items.last().second
    }
}
