package garland

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.PlaceholderShape

/** The garland lights in the art's container of this name. */
class GarlandLayer(name: String) : LandscapePart(name) {
    override fun createShape(): Quad = PlaceholderShape(path, 0xffd040, 4f, -60f, 120f)

    /** Lamps glow the same by day and night. */
    override fun tintShape(shape: Quad) {
        // Always uses the "light" key, which LandscapeContext.apply colours alike by day and
        // night.
        context.apply(shape.requestColorTransform(), distance, "light")
    }
}
