package layers

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.PlaceholderShape

/** Birds of a kind flying at an altitude over the part named lifeName. */
class BirdsLayer(val flightDistance: Float, name: String, val lifeName: String) : LandscapePart(name) {
    var birdId = ""
    private var altitude = 0f

    fun setAltitude(value: Float) {
        altitude = value
    }

    override fun createShape(): Quad = PlaceholderShape(path, 0x202020, 8f, -150f, 16f)

    override fun layoutShape(shape: Quad) {
        super.layoutShape(shape)
        // The band is lifted by the altitude, scaled as art at the layer's distance. For example,
        // altitude 100 at scale 0.5 lifts it 50 px.
        shape.y -= altitude * view.scaleAt(distance)
    }
}
