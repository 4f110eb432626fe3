/*
 * Builds a door house with attached scenery and recolors two of its sprites when the light
 * changes. The door does not sit in a builder room but in a WindowGroup that buildChildren creates
 * and registers with addRoom.
 */
package evnorex

import door.Door
import door.DoorHouse
import rs.lib.mp.pixi.Point
import scenery.Scenery
import windows.WindowGroup

class ChimneyHouse(path: String, scale: Float) : DoorHouse(path, scale) {
    lateinit var door: Door

    init {
        Scenery.attach(this, 171 * 1f, 0 * 1f, scale)
    }

    override fun buildChildren() {
        val c = doorHouse.builder
        c.createGroup("w1")
        c.createRoom("w2")
        c.createRoom("w3")
        c.createGroup("w4")
        c.createGroup("w5")
        c.createGroup("w6")
        // Created directly and registered through addRoom, so the door's group sits beside the
        // rooms made by the builder.
        val w10 = WindowGroup(this, 1)
        addRoom(w10)
        val door = Door(w10)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // For scale 1 the point is (1261, 1113); with entryOffset 0, DoorBenchScenario adds no
        // jitter to this x.
        door.enterScreenPoint = Point(1261 * scale, 1113 * scale)
        door.entryOffset = 0
        door.mainDoorAnim.setOpenAngle(32 * 3.75f)
        door.mainDoorAnim.setDirection(2)
        w10.add(door)
        this.door = door
    }

    /**
     * Both transforms are recomputed from lightModel at the current depth on each call. The
     * chimney is given the main transform object itself. snow2 instead gets its own transform,
     * computed with the snow key and then applied. A child that is missing is skipped.
     */
    override fun updateLight(mainTransform: FloatArray?, lightTransform: FloatArray?, matrixChanged: Boolean) {
        lightModel.computeColorTransform(mainColorTransform, depth)
        lightModel.computeColorTransform(lightColorTransform, depth, "light")
        val chimney = container.getChildByNameOrNull("chimney")
        if (chimney != null) {
            chimney.colorTransform = mainColorTransform
        }
        val snow = container.getChildByNameOrNull("snow2")
        if (snow != null) {
            val t = snow.requestColorTransform()
            lightModel.computeColorTransform(t, depth, "snow")
            snow.applyColorTransform()
        }
    }
}
