package objects

import landscape.LandscapePart
import rs.lib.mp.pixi.Point

/** The layer of the scene's actors: their origin in art units and the range of their distances. */
class ObjectLayer : LandscapePart("actors") {
    var origin = Point()
    /**
     * The range is held in a Point, 0 and 1000 by default. 1000 is also a part's default distance.
     */
    var distanceRange = Point(0f, 1000f)
}
