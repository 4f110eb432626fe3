/*
 * Builds a door house with no scenery and no garland. It adds groups w1 (holding window w2) and
 * w3, then rooms w4 and w6 with windows that have handlers. The door goes in a WindowGroup it
 * registers itself and is kept in door.
 */
package evnorex

import door.Door
import door.DoorHouse
import rs.lib.mp.pixi.Point
import windows.Window
import windows.WindowGroup

class PlainHouse(path: String, scale: Float) : DoorHouse(path, scale) {
    lateinit var door: Door

    override fun buildChildren() {
        val c = doorHouse.builder
        val w1 = c.createGroup("w1")
        w1.add(Window(w1, "w2"))
        c.createGroup("w3")
        val w4 = c.createRoom("w4")
        c.createWindowWithHandler(w4, "w5")
        val w6 = c.createRoom("w6")
        c.createWindowWithHandler(w6, "w7")
        c.createRoom("w8")
        c.createRoom("w9")
        val w10 = WindowGroup(this, 1)
        addRoom(w10)
        val door = Door(w10)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // Both coordinates are 1103 before scaling, so for scale 0.5 the entry point is (551.5,
        // 551.5).
        door.enterScreenPoint = Point(1103 * scale, 1103 * scale)
        door.entryOffset = 8
        door.mainDoorAnim.setOpenAngle(32 * 3.75f)
        door.mainDoorAnim.setDirection(2)
        w10.add(door)
        this.door = door
    }

}
