package tree

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.PlaceholderShape

/** The new-year tree at (x, y) in art units, by the part named pondName. */
class TreeLayer(treeDistance: Float, name: String, val pondName: String) : LandscapePart(name) {
    var x = 0f
    var y = 0f
    var scaleFactor = 1f

    init {
        setDistance(treeDistance)
    }

    override fun createShape(): Quad = PlaceholderShape(path, 0x1f7a3a, 90f, 0f, 40f)

    override fun layoutShape(shape: Quad) {
        super.layoutShape(shape)
        // Only the height scales; the width stays as laid out.
        shape.height *= scaleFactor
        shape.x = x * view.scale
        // y is the tree's foot, drawn upwards: y 100, view scale 2, height 80 gives 120.
        shape.y = y * view.scale - shape.height
    }
}
