package yo.lib.mp.model.landscape

import rs.lib.mp.pixi.Point

/** A zoom and pan of a landscape's view; the identity by default. */
class LandscapeTransform {
    /**
     * A scale of 1 is no zoom.
     */
    var scale = 1f
    val pan = Point()
}
