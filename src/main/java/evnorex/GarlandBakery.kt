/*
 * Builds a door house with attached scenery and a garland part. buildChildren then adds the rooms
 * and groups: group w1 holds window w2, rooms w6 and w8 each get a window with a handler, and the
 * door goes in room w10 and is kept in door.
 */
package evnorex

import decor.GarlandSpec
import door.Door
import door.DoorHouse
import rs.lib.mp.pixi.Point
import scenery.Scenery
import windows.Window

class GarlandBakery(path: String, scale: Float) : DoorHouse(path, scale) {
    /**
     * Filled by buildChildren; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    init {
        Scenery.attach(this, 65 * 2f, 0 * 2f, scale)

        val d = GarlandSpec("garland")
        d.setDistance(245f)
        d.period = 2000
        d.minAlpha = 0.1f
        d.maxAlpha = 0.5f
        d.setColorMode(1)
        addPart(d)
    }

    override fun buildChildren() {
        val c = doorHouse.builder
        val w1 = c.createGroup("w1")
        w1.add(Window(w1, "w2"))
        c.createGroup("w3")
        c.createRoom("w4")
        c.createRoom("w5")
        val w6 = c.createRoom("w6")
        c.createWindowWithHandler(w6, "w7")
        val w8 = c.createRoom("w8")
        c.createWindowWithHandler(w8, "w9")
        val w10 = c.createRoom("w10")
        val door = Door(w10)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        // x is 2 * 157.5 = 315 before scaling, so for scale 1 the point is (315, 1103).
        door.enterScreenPoint = Point(2 * 157.5f * scale, 1103 * scale)
        door.entryOffset = 0
        door.mainDoorAnim.setOpenAngle(32 * 3.75f)
        door.mainDoorAnim.setDirection(2)
        w10.add(door)
        this.door = door
    }

}
