package door

import house.House
import house.HouseBuilder
import windows.Window as LandscapeContext
import house.Room
import window.WindowHandler

class DoorBuilder(house: House) : HouseBuilder(house) {
    fun createRoom(name: String? = null): Room {
        val room = newRoom()
        room.name = name
        // Only a named room gets a window context with a handler; an unnamed room gets no window.
        if(name != null) {
            this.createWindowWithHandler(room, name)
        }
        return room
    }

    fun createWindowWithHandler(room: Room, windowName: String): LandscapeContext {
        val context = LandscapeContext(room, windowName)
        room.addPart(context)
        val handler = WindowHandler(context)
        context.setHandler(handler)
        return context
    }

    /**
     * Like createWindowWithHandler, but the context is added without a WindowHandler.
     */
    fun createWindow(room: Room, name: String): LandscapeContext {
        val context = LandscapeContext(room, name)
        room.addPart(context)
        return context
    }
}
