package balloon

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.PlaceholderShape

/** Balloons rising over the part named groundName, from the base y (pixels). */
class BalloonsLayer(name: String, val groundName: String) : LandscapePart(name) {
    private var baseY = 0f

    fun setBaseY(value: Float) {
        baseY = value
    }

    override fun createShape(): Quad = PlaceholderShape(path, 0xe04040, 30f, 200f, 22f)

    override fun layoutShape(shape: Quad) {
        super.layoutShape(shape)
        // The shape's bottom sits 200 × scale pixels above baseY.
        shape.y = baseY - shape.height - 200f * view.scale
    }
}
