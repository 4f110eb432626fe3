package welrivex

import app.welrivex.Rect

/** The yard gate before a door: it shows whether the door is in use. */
class GateLocation : Rect() {
    /**
     * False until setDoorBusy marks the door in use; nothing here resets it.
     */
    private var doorBusy = false

    fun isDoorBusy(): Boolean = doorBusy

    fun setDoorBusy(value: Boolean) {
        doorBusy = value
    }
}
