package house

import windows.Window
import windows.WindowGroup

/** Builds the rooms and window groups of a house. */
open class HouseBuilder(val house: House) {
    /** A new room of the house. */
    fun newRoom(): Room {
        val room = Room(house)
        // The room joins the house's rooms at once, before any parts are added.
        house.addRoom(room)
        return room
    }

    /** A room with one window of its name. */
    fun createSimpleRoom(name: String): Room {
        val room = newRoom()
        room.name = name
        room.addPart(Window(room, name))
        return room
    }

    /** A group of windows sharing one light, with a first window of its name. */
    fun createGroup(name: String): WindowGroup {
        val group = WindowGroup(house, 1)
        group.name = name
        // A group is added to the house's rooms and counts as one room.
        house.addRoom(group)
        group.add(Window(group, name))
        return group
    }
}
