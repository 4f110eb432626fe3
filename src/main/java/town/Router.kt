package town

import app.welrivex.DoorLocationBase
import app.welrivex.Rect
import app.welrivex.Renderable
import app.welrivex.Street
import app.welrivex.StreetSegment
import app.welrivex.WelriVex
import kotlin.math.max
import kotlin.math.min

/** A route point before a door: reaching it, a man goes in through the door. */
class DoorFront(val location: DoorLocationBase) : Rect()

/**
 * Routes on the street network. The streets run across the view and the avenues in depth; a man
 * goes from one road to another where an avenue crosses a street. A route is its start, the
 * crossings on the way (by the fewest roads), and its finish; a point off the network, or on a
 * road that meets none of the finish's, is walked to straight.
 */
class Router(private val welriVex: WelriVex) {
    fun findRoute(start: Rect, finish: Rect): List<Rect> {
        val route = arrayListOf(start)
        // Every crossing uses edge 1 when the start is on edge 1, else edge 2.
        route.addAll(crossings(start.road, finish.road, if (start.edge == 1) 1 else 2))
        route.add(finish)
        return route
    }

    /** From a street point to the front of the door. */
    fun createRoute(location: DoorLocationBase, point: Rect): List<Rect> = listOf(point, front(location))

    /**
     * Finish comes before start here; out is appended to, not cleared.
     */
    fun buildRoute(finish: Rect, start: Rect, out: ArrayList<Rect>) {
        out.addAll(findRoute(start, finish))
    }

    fun front(location: DoorLocationBase): DoorFront {
        val r = DoorFront(location)
        r.road = location.street
        r.z = location.doorZ
        r.x = location.getDoorWorldX()
        return r
    }

    /** The crossings from one road to the other, a breadth-first search over the roads. */
    private fun crossings(from: StreetSegment?, to: StreetSegment?, edge: Int): List<Rect> {
        val roads = welriVex.getRoads()
        // No crossings, so a straight walk, when either road is null, they are the same road, or
        // either is off the network.
        if (from == null || to == null || from === to || from !in roads || to !in roads) return emptyList()
        val previous = HashMap<StreetSegment, StreetSegment>()
        val queue = ArrayDeque(listOf(from))
        // previous doubles as the visited set; the search stops as soon as the target road is
        // reached.
        while (queue.isNotEmpty() && to !in previous) {
            val road = queue.removeFirst()
            for (next in roads) {
                // from is skipped since it has no predecessor and is the end of the walk back.
                if (next === from || next in previous || crossing(road, next, edge) == null) continue
                previous[next] = road
                queue.addLast(next)
            }
        }
        val result = ArrayList<Rect>()
        var road: StreetSegment = to
        while (road !== from) {
            // No predecessor means the target road was never reached: straight walk.
            val before = previous[road] ?: return emptyList()
            // Cannot be null: a road was recorded only where this crossing existed.
            result.add(0, checkNotNull(crossing(before, road, edge)))
            road = before
        }
        return result
    }

    /** Where a man steps from one road onto the other, on the avenue's edge; null where they do not meet. */
    private fun crossing(from: StreetSegment, to: StreetSegment, edge: Int): Rect? {
        // from is the avenue when it is Renderable, else to; the other road must be a Street or
        // there is no crossing.
        val avenue = from as? Renderable ?: to as? Renderable ?: return null
        val street = (if (avenue === from) to else from) as? Street ?: return null
        // A street is taken to lie at a single depth, its startZ.
        val z = street.startZ
        val x = avenue.getEdgeX(z, edge)
        // The point must lie within both roads' extents, ends included, whichever way each runs.
        if (z < min(avenue.startZ, avenue.endZ) || z > max(avenue.startZ, avenue.endZ)) return null
        if (x < min(street.startX, street.endX) || x > max(street.startX, street.endX)) return null
        val r = Rect()
        // The point belongs to the road being entered.
        r.road = to
        r.edge = edge
        r.x = x
        r.z = z
        return r
    }
}
