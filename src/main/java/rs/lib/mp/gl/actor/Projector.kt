package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Point

/**
 * Projects a world point to the screen (the landscape's camera): writes the screen point and
 * returns the scale at that depth.
 */
fun interface Projector {
    /**
     * out is overwritten; the returned scale multiplies the actor's own scale.
     */
    fun project(x: Float, y: Float, z: Float, out: Point): Float
}
