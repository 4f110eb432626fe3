/*
 * Builds a door house with attached scenery and five builder rooms; the door is placed in room w4,
 * which is created after w5, and kept in door.
 */
package evnorex

import door.Door
import door.DoorHouse
import rs.lib.mp.pixi.Point
import scenery.Scenery

class MillHouse(path: String, scale: Float) : DoorHouse(path, scale) {
    lateinit var door: Door

    init {
        Scenery.attach(this, 68.5f * 2, 0 + 2.5f * 2, scale)
    }

    override fun buildChildren() {
        val c = doorHouse.builder
        c.createRoom("w1")
        c.createRoom("w2")
        c.createRoom("w3")
        c.createRoom("w5")
        val w4 = c.createRoom("w4")
        val door = Door(w4)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        // For scale 2 the entry point is (114, 2200); entryOffset 8 lets DoorBenchScenario shift
        // the walk target by up to that amount.
        door.enterScreenPoint = Point(57 * scale, 1100 * scale)
        door.entryOffset = 8
        door.mainDoorAnim.setOpenAngle(32 * 3.75f)
        door.mainDoorAnim.setDirection(2)
        w4.add(door)
        this.door = door
    }
}
