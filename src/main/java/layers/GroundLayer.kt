package layers

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.PlaceholderShape
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * The ground from the far distance to the bottom of the view, drawn under the rest of its parent's
 * content, so that what stands on it shows. With snow it is white in winter, else green.
 */
class GroundLayer(name: String, val nearDistance: Float, val farDistance: Float) : LandscapePart(name) {
    var hasSnow = false

    init {
        setDistance(nearDistance)
        // As an underlay it goes below its siblings and below the parent's own shape.
        setUnderlay(true)
    }

    val isSnowy: Boolean
        get() = hasSnow && context.seasonId == "winter"

    override fun createShape(): Quad = PlaceholderShape(path, GRASS, 0f)

    override fun layoutShape(shape: Quad) {
        shape.x = 0f
        // The band runs from the ground line at the far distance down to the bottom of the view.
        shape.y = view.groundYAt(farDistance)
        shape.width = view.viewWidth
        shape.height = view.viewHeight - shape.y
        tintShape(shape)
    }

    override fun tintShape(shape: Quad) {
        // The colour is set first; the base tint then applies the light over it.
        shape.color = if (isSnowy) SNOW else GRASS
        super.tintShape(shape)
    }

    override fun doInfoChanged(delta: LandscapeInfoDelta) {
        if (delta.all) tintShape(shape)
    }

    private companion object {
        const val SNOW = 0xf4f8ff
        const val GRASS = 0x6a8f3a
    }
}
