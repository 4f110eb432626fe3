package rs.lib.mp.event

open class Event(val type: String)
