package app.random

import kotlin.random.Random

/** Picks one of the values at random, each as likely as its weight. */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    fun pick(): T {
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((w, v) in items) {
            r -= w
            if (r < 0f) return v
        }
        return items.last().second
    }
}
