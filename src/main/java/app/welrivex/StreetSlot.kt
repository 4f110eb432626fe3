/*
 * Holds a slot id and a position range; a NaN end position falls back to the start position.
 */
package app.welrivex

class StreetSlot(val slotId: Int, startPos: Float, endPos: Float = Float.NaN) {
    var startPos = startPos
    var endPos = endPos
    lateinit var street: Street
    var entries: List<*>? = null


    init {
        if (java.lang.Float.isNaN(this.endPos)) {
            this.endPos = startPos
        }
    }
}
