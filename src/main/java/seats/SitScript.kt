package seats

import app.script.ScriptComponent
import seating.Seat
import seating.Seating

/** Makes a man sit on his seat (at once, when instant). */
class SitScript(val seating: Seating, val seat: Seat) : ScriptComponent() {
    private var instant = false

    fun setInstant(value: Boolean) {
        instant = value
    }
}
