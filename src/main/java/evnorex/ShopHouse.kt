/*
 * Builds a door house whose room w4 holds two windows with handlers and the door, which is kept in
 * door.
 */
package evnorex

import door.Door
import door.DoorHouse
import rs.lib.mp.pixi.Point

class ShopHouse(path: String, scale: Float) : DoorHouse(path, scale) {
    lateinit var door: Door

    override fun buildChildren() {
        val c = doorHouse.builder
        c.createRoom("w1")
        c.createGroup("w2")
        c.createRoom("w3")
        val w4 = c.createRoom("w4")
        c.createWindowWithHandler(w4, "w5")
        c.createWindowWithHandler(w4, "w6")
        val door = Door(w4)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        // x is negative before scaling; scale 0.5 gives the point (-104, 547).
        door.enterScreenPoint = Point(-208 * scale, 1094 * scale)
        door.entryOffset = 0
        door.mainDoorAnim.setOpenAngle(32 * 3.75f)
        door.mainDoorAnim.setDirection(2)
        w4.add(door)
        this.door = door
    }
}
