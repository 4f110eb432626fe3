package layers

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.PlaceholderShape

/** A still picture of the landscape standing at a distance, named by its art. */
open class StaticLayer(name: String, distance: Float) : LandscapePart(name) {
    /** A part of the ground, drawn as the ground is. */
    var isGroundPart = false

    init {
        setDistance(distance)
    }

    /**
     * A name not in the table gets a colour from its hash, each channel between 0x40 and 0x7f, the
     * same for the same name. Its height is 40.
     */
    override fun createShape(): Quad = PlaceholderShape(path, COLORS[path] ?: (0x404040 or (path.hashCode() and 0x7f7f7f)), HEIGHTS[path] ?: 40f)

    private companion object {
        val COLORS = mapOf(
            "firs" to 0x2e5e3a, "road" to 0xa89878, "ground_front" to 0xdfe6ee, "fence" to 0x7a5230,
            "well_rocks" to 0x808890, "pond_bottom" to 0x2a4f8a, "pond_top" to 0x5a8ac8
        )
        val HEIGHTS = mapOf("firs" to 160f, "road" to 12f, "ground_front" to 30f, "fence" to 40f, "well_rocks" to 24f, "pond_bottom" to 20f, "pond_top" to 10f)
    }
}
