package seats

import app.welrivex.Pavement
import app.welrivex.RoutePoint

/** A waypoint of a pavement. */
class Waypoint(private val owner: Pavement) : RoutePoint() {
    fun getOwner(): Pavement = owner
}
