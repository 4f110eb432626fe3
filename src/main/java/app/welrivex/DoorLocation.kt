/*
 * Ties a door to a street so men can come out of it or walk into it. The door is placed at its
 * enter-screen X and the street's start Z. The create methods build a DoorScript whose walker
 * starts at a chosen Z.
 */
package app.welrivex

import app.entrance.Entrance
import app.script.ScriptComponent
import app.street.man.Man
import app.street.man.RouteScript
import door.Door

class DoorLocation(welriVex: WelriVex, door: Door, id: String, street: Street, entry: Entrance?): DoorLocationBase(welriVex, door, id) {

    init {
        this.street = street
        this.entry = entry
        doorX = door.enterScreenPoint.x
        doorZ = street.startZ
    }


    override fun createScript(man: Man): ScriptComponent {
        man.setDirection(3)
        val result = DoorScript(this, man)
        result.walker.z = man.getWorldZ()
        return result
    }


    public override fun createScriptAt(man: Man, z: Float): ScriptComponent {
        man.setOnStreet(false)
        val result = DoorScript(this, man)
        // A NaN z means no position was given, so a random Z along the street is used instead.
        result.walker.z = if (java.lang.Float.isNaN(z)) (this.street as Street).randomZ() else z
        return result
    }

    override fun runWalkIn(man: Man) {
        val pedMaster = man.getWelriVex().getPedestrianManager()
        val point = pedMaster.findStreetPoint(man, this)
        val actorScript = pedMaster.router.createRoute(this, point)
        val script = RouteScript(man, actorScript)
        man.runScript(script)
    }

}
