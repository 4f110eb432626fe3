package app.welrivex

import kotlin.random.Random

/**
 * Street segment that can pick a uniformly random X or Z between its start and end bounds.
 */
open class Street(x1: Float, x2: Float, z: Float, z2: Float = Float.NaN): StreetSegment(x1, x2, z, z2) {


    fun randomX(): Float {
        return startX + (endX - startX) * Random.nextFloat()
    }

    fun randomZ(): Float {
        return startZ + (endZ - startZ) * Random.nextFloat()
    }


}
