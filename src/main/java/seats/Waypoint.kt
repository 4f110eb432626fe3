package seats

import app.welrivex.Pavement
import app.welrivex.Rect

/** A waypoint of a pavement. */
class Waypoint(private val owner: Pavement) : Rect() {
    /**
     * The pavement given at construction. It never changes.
     */
    fun getOwner(): Pavement = owner
}
