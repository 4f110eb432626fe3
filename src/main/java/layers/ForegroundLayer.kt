/*
 * Draws the foreground plants as one solid band along the bottom of the view. The band is as wide
 * as the view and maxHeight art units high, scaled by the view's scale. It is tinted like any
 * other part.
 */
package layers

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.PlaceholderShape

/** Plants in front of the scene along the bottom of the view, up to a height. */
class ForegroundLayer(name: String) : LandscapePart(name) {
    var spritePath = ""
    private var density = 1f
    private var minHeight = 0f
    private var maxHeight = 100f
    private var depth = 0f

    fun setDensity(value: Float) { density = value }
    fun setMinHeight(value: Float) { minHeight = value }
    fun setMaxHeight(value: Float) { maxHeight = value }
    fun setDepth(value: Float) { depth = value }

    override fun createShape(): Quad = PlaceholderShape(path, 0x3f6b2a, 0f)

    override fun layoutShape(shape: Quad) {
        shape.x = 0f
        shape.width = view.viewWidth
        // With maxHeight 100 and a renderer 500 pixels high, the scale is 0.5, so the band is 50
        // pixels high and its top is at y 450.
        shape.height = maxHeight * view.scale
        shape.y = view.viewHeight - shape.height
        tintShape(shape)
    }
}
