package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event

/** An event about an actor (it entered, it left). */
class ActorEvent(type: String, var actor: Actor?) : Event(type)
