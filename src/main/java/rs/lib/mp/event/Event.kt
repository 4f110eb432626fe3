/*
 * A base event that names its type; the default type is event.
 */
package rs.lib.mp.event

open class Event(val type: String) {
    companion object {
        fun defaultType(): String = "event"
    }
}
