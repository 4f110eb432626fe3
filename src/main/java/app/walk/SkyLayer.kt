package app.walk

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.PlaceholderShape

/** The sky, from the top of the view down to the horizon at its distance. */
class SkyLayer : LandscapePart("sky") {
    override fun createShape(): Quad = PlaceholderShape(path, 0x8ec5f0, 0f)

    override fun layoutShape(shape: Quad) {
        shape.x = 0f
        shape.y = 0f
        shape.width = view.viewWidth
        // The sky ends at the ground line for the layer's distance, which is its horizon.
        shape.height = view.groundYAt(distance)
        tintShape(shape)
    }
}
