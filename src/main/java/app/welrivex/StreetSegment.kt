package app.welrivex

import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent

/**
 * Stores a street's X and Z bounds, its owner and the actors on it, and announces arrivals and
 * departures through two signals. addActor and removeActor reuse one ActorEvent, setting its actor
 * only for the dispatch and clearing it afterwards. A NaN end Z collapses to the start Z.
 */
abstract class StreetSegment(x1: Float, x2: Float, z: Float, z2: Float) {
    var startX = x1
    var endX = x2
    var startZ = z
    var streetId: String? = null
    var owner: WelriVex? = null
    var enterEvent = Signal()
    var exitEvent = Signal()
    private val childActor = ActorEvent("child", null)
    var endZ = z2
    var items = ArrayList<Any>()
    val actors = ArrayList<Actor>()


    init {
        if (endZ.isNaN()) {
            endZ = startZ
        }
    }


    fun addActor(actor: Actor) {
        actors.add(actor)
        childActor.actor = actor
        enterEvent.dispatch(childActor)
        childActor.actor = null
    }

    fun removeActor(actor: Actor) {
        val index = actors.indexOf(actor)
        // Removing an actor that is not in the list dispatches nothing.
        if (index == -1) return
        actors.removeAt(index)
        childActor.actor = actor
        exitEvent.dispatch(childActor)
        childActor.actor = null
    }

    override fun toString(): String {
        return "id=$streetId, x1=$startX, x2=$endX, z1=$startZ, z2=$endZ"
    }
}
