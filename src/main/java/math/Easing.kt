package math

import kotlin.math.pow

/** Easing weights. */
object Easing {
    /**
     * A weight that eases in from 0 towards 1 over the time t (seconds), stepping at the rate a
     * (steps a second) and closing the fraction b of the remaining gap at each step.
     */
    fun interpolate(t: Float, a: Float, b: Float): Float = 1f - (1f - b).pow(t * a)
}
