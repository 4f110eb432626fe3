package door

import house.House
import house.HouseBuilder
import windows.Window
import house.Room
import window.WindowHandler

class DoorBuilder(house: House) : HouseBuilder(house) {
    fun createRoom(name: String? = null): Room {
        val room = newRoom()
        room.name = name
        // Only a named room gets a window with a handler; an unnamed room gets no window.
        if(name != null) {
            this.createWindowWithHandler(room, name)
        }
        return room
    }

    fun createWindowWithHandler(room: Room, windowName: String): Window {
        val window = Window(room, windowName)
        room.addPart(window)
        val handler = WindowHandler(window)
        window.setHandler(handler)
        return window
    }

    /**
     * Like createWindowWithHandler, but the window is added without a WindowHandler.
     */
    fun createWindow(room: Room, name: String): Window {
        val window = Window(room, name)
        room.addPart(window)
        return window
    }
}
