/*
 * Builds a door house with attached scenery, a garland part whose alpha stays between 0.1 and 0.5,
 * and a basket sprite. The constructor adds the scenery and the garland. buildChildren then
 * creates the rooms and groups through the builder, puts the door in room w4, keeps the door in
 * door and adds the basket last.
 */
package evnorex

import decor.GarlandSpec
import door.Door
import door.DoorHouse
import rs.lib.mp.pixi.Point
import scenery.BasketSprite
import scenery.Scenery

class BasketHouse(path: String, scale: Float) : DoorHouse(path, scale) {
    /**
     * Assigned in buildChildren; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    init {
        Scenery.attach(this, 7.5f * 2, 8.5f * 2, scale)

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
        c.createSimpleRoom("w1")
        c.createSimpleRoom("w2")
        c.createRoom("w3")
        val w4 = c.createRoom("w4")
        val door = Door(w4)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        // The point scales with the house: for scale 0.5 it is (448.5, 552.5).
        door.enterScreenPoint = Point(448.5f * 2 * scale, 1105 * scale)
        door.entryOffset = 8
        // 32 * 3.75 gives an open angle of 120.
        door.mainDoorAnim.setOpenAngle(32 * 3.75f)
        door.mainDoorAnim.setDirection(2)
        w4.add(door)
        this.door = door
        c.createGroup("w5")

        addPart(BasketSprite("basket", 245f))
    }
}
