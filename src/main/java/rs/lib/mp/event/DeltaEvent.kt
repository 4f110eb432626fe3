package rs.lib.mp.event

/** An event carrying a change delta. */
open class DeltaEvent(type: String, open val delta: Any?) : Event(type)
