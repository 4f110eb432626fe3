package windows

import app.math.Vector2
import house.House
import house.Room

/** A group of windows of a house sharing one light, which is itself a room. */
class WindowGroup(house: House, val windowCount: Int) : Room(house) {
    /**
     * Both stay null until whoever lays out the group sets them.
     */
    var size: Vector2? = null
    var offset: Vector2? = null
}
