package app.street.man

import app.script.ScriptComponent
import app.welrivex.getWelriVex
import app.welrivex.DoorLocationBase
import kotlin.math.abs

/**
 * Takes a man through a door: in (mode 3) he walks along the street at depth z to the door, which
 * opens, he stands in the doorway a moment and goes in, and the door closes; out (mode 4) the door
 * opens, he steps out of the doorway onto the street and it closes.
 */
class WalkScript(val man: Man, val location: DoorLocationBase) : ScriptComponent() {
    var z = Float.NaN
    private var mode = 3
    private var phase = 0
    private var wait = 0L

    fun setMode(value: Int) {
        mode = value
    }

    override fun doStart() {
        // The depth z applies here only going in. Going out, it is used when he reaches the
        // street.
        if (!z.isNaN() && mode == 3) man.worldZ = z
        phase = 0
        if (mode == 4) {
            enterDoorway()
            // Going out, he starts in the doorway with no walk.
            phase = 1
        }
    }

    override fun doTick(delta: Long) {
        when (phase) {
            0 -> {
                val targetX = location.getDoorWorldX()
                val dx = targetX - man.worldX
                // He walks at the same pace as on a route. Only x changes, and the depth stays
                // fixed.
                val step = RouteScript.SPEED * delta / 1000f
                if (abs(dx) <= step) {
                    man.worldX = targetX
                    enterDoorway()
                    phase = 1
                } else {
                    man.worldX += if (dx > 0) step else -step
                }
            }
            1 -> {
                wait += delta
                // He stands 800 ms in the doorway.
                if (wait >= DOORWAY_MS) leaveDoorway()
            }
        }
    }

    private fun enterDoorway() {
        val door = location.door
        door.open = true
        // Without the projector, x and y are set directly in the door's clip from his world
        // position.
        man.setProjector(null)
        // This keeps him from being placed in the door twice.
        if (man.parent !== door.currentMc) door.placeActor(man)
        man.x = man.worldX
        man.y = man.worldY
        wait = 0
    }

    private fun leaveDoorway() {
        val door = location.door
        door.removeActor(man)
        // The door is cleared and closed in both modes.
        door.manPlaced = false
        door.open = false
        if (mode == 4) {
            man.isInsideHouse = false
            man.worldX = location.getDoorWorldX()
            // In the doorway he stood at the door's height; out of it he is on the street's ground.
            man.worldY = 0f
            man.worldZ = if (z.isNaN()) location.doorZ else z
            val welriVex = man.getWelriVex()
            // A man the street already knows is added back as an actor, and a new man is added as
            // a man.
            if (welriVex.containsMan(man)) welriVex.addActor(man) else welriVex.addMan(man)
        }
        finish()
    }

    private companion object {
        const val DOORWAY_MS = 800L
    }
}
