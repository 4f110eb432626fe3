package town

import app.welrivex.DoorLocationBase
import app.welrivex.Rect
import app.welrivex.WelriVex

/** A route point before a door: reaching it, a man goes in through the door. */
class DoorFront(val location: DoorLocationBase) : Rect()

/**
 * Routes on the street network. The streets run side by side across the view, so a man crosses
 * from one to another on his way: a route is its start and its finish.
 */
class Router(private val welriVex: WelriVex) {
    fun findRoute(start: Rect, finish: Rect): List<Rect> = listOf(start, finish)

    /** From a street point to the front of the door. */
    fun createRoute(location: DoorLocationBase, point: Rect): List<Rect> = listOf(point, front(location))

    fun buildRoute(finish: Rect, start: Rect, out: ArrayList<Rect>) {
        out.add(start)
        out.add(finish)
    }

    fun front(location: DoorLocationBase): DoorFront {
        val r = DoorFront(location)
        r.road = location.street
        r.z = location.doorZ
        r.x = location.getDoorWorldX()
        return r
    }
}
