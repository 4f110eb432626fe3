/*
 * Builds a door house with a garland part and one WindowGroup that holds both windows and the
 * door. The group's size and offset come from fixed companion vectors passed through scaled.
 */
package evnorex

import app.math.Vector2 as Vec2
import decor.GarlandSpec
import door.Door
import door.DoorHouse
import geom.scaled
import rs.lib.mp.pixi.Point
import windows.Window
import windows.WindowGroup

class GarlandHouse(path: String, scale: Float) : DoorHouse(path, scale) {
    /**
     * Assigned in buildChildren, which registers the group with addRoom before sizing it and
     * filling it.
     */
    private lateinit var windowGroup: WindowGroup
    lateinit var door: Door

    init {
        val d = GarlandSpec("garland")
        d.setDistance(245f)
        d.period = 2000
        d.minAlpha = 0.1f
        d.maxAlpha = 0.5f
        d.setColorMode(1)
        addPart(d)
    }

    override fun buildChildren() {
        windowGroup = WindowGroup(this, 2)
        addRoom(windowGroup)
        // The companion values (6.75, 7.1666665) and (0, 0.5) go through scaled before they are
        // set on the group.
        windowGroup.size = scaled(garlandSize)
        windowGroup.offset = scaled(garlandOffset)
        windowGroup.add(Window(windowGroup, "w1"))
        windowGroup.add(Window(windowGroup, "w2"))

        door = Door(windowGroup)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-03"
        door.enterScreenPoint = Point(683 * scale, 1119 * scale)
        // 32 * 3.75 gives an open angle of 120.
        door.mainDoorAnim.setOpenAngle(32 * 3.75f)
        door.mainDoorAnim.setDirection(2)
        windowGroup.add(door)
    }

    companion object {
        private val garlandSize = Vec2(6.75f, 7.1666665f)
        private val garlandOffset = Vec2(0f, 0.5f)
    }
}
