package app.welrivex

import app.entrance.Entrance
import app.street.man.Man
import app.street.man.RouteScript
import seating.Seat
import seating.Seating
import seats.SitScript
import util.RandomUtil

/** A point of a route on the street network: its road, the road's end it is at (1 start, 2 end, -1 none), its edge, x and z. */
open class Rect {
    var road: StreetSegment? = null
    /**
     * Per the class doc: 1 is the road's start, 2 its end, -1 (the default) none.
     */
    private var side = -1
    var edge = 0
    /** NaN keeps the man's own x (or z) on his way through the point. */
    var x = Float.NaN
    var z = Float.NaN

    fun setSide(value: Int) {
        side = value
    }

    fun getSide(): Int = side

    override fun toString() = "Rect(road=$road, side=$side, x=$x, z=$z)"
}

/** An avenue: a road running in depth, from startZ to endZ, whose edges' x depend on z. */
class Renderable(x1: Float, x2: Float, z: Float, z2: Float) : StreetSegment(x1, x2, z, z2) {
    /**
     * Edge 1 gives startX; any other value gives endX.
     */
    fun getEdgeX(z: Float, edge: Int): Float = if (edge == 1) startX else endX
}

/**
 * A bench by a street: a route point with its seats side by side. A man who takes it walks to a
 * free seat, sits a while and walks on.
 */
class Bench(street: Street, x: Float, z: Float, seatCount: Int, occupancyChance: Float) : Rect() {
    /**
     * Seats are centred on the bench x, 30 apart. For example, 3 seats at x give x-30, x and x+30.
     */
    val seating = Seating(List(seatCount) { Seat(it, x + (it - (seatCount - 1) / 2f) * SEAT_WIDTH, z) }, occupancyChance)

    init {
        road = street
        this.x = x
        this.z = z
    }

    fun isOccupied(): Boolean = !seating.hasFreeSeat()

    fun occupy(man: Man) {
        val i = seating.seats.indexOfFirst { it.man == null }
        // If takeSeat gives null, the man gets no script and carries on as he was.
        val seat = seating.takeSeat(man, i) ?: return
        man.runScript(SitScript(seating, seat))
    }

    private companion object {
        const val SEAT_WIDTH = 30f
    }
}

/** The hours a gathering is open, local time. */
class GatheringSchedule(private val openHour: Float, private val closeHour: Float) {
    /**
     * The window is half-open. With 10 to 20 it is open at 10.0 and closed at 20.0. If closeHour
     * is not after openHour, it is never open.
     */
    fun isOpenAt(hour: Float): Boolean = hour >= openHour && hour < closeHour

    /** How long it is open, ms. */
    fun getDuration(): Float = (closeHour - openHour) * 3600000f
}

/**
 * A place where people gather (the market at the far end of the avenue): open by its schedule and
 * visited over its opening hours by fill ratio × capacity men, each of whom walks to one of its
 * places (its entrances) and stays there.
 */
class Gathering(private val welriVex: WelriVex, private val fillRatio: Float, val schedule: GatheringSchedule) {
    private val entrances = ArrayList<Entrance>()

    fun getFillRatio(): Float = fillRatio
    /**
     * Capacity is the entrance count. With 12 entrances and a fill ratio of 0.5, 6 men visit.
     */
    fun getCapacity(): Float = entrances.size.toFloat()
    /**
     * With fewer than two entrances, the gathering is disabled.
     */
    fun isEnabled(): Boolean = entrances.size >= 2
    fun isOpen(): Boolean = schedule.isOpenAt(welriVex.getContext().moment.getLocalRealHour())
    fun getEntrances(): List<Entrance> = entrances

    fun addEntrance(road: StreetSegment, x: Float, z: Float) {
        val e = Entrance()
        e.road = road
        e.x = x
        e.z = z
        entrances.add(e)
    }

    /** A random entrance; free, one where no man stands or is bound; null for none. */
    fun randomEntrance(free: Boolean): Entrance? = entrances.filter { !free || isFree(it) }.randomOrNull()

    private fun isFree(entrance: Entrance): Boolean = welriVex.men.none {
        // An entrance is taken if a man stands exactly on its x and z (exact float match), or if
        // his route's last point is this very entrance.
        it.worldX == entrance.x && it.worldZ == entrance.z || (it.manScript as? RouteScript)?.route?.last() === entrance
    }
}

/** A path along the front, from one end (an exit) to the other, where men stroll. */
class Walkway(private val startX: Float, private val endX: Float, val z: Float, val density: Float) {
    /** One of its ends, where a man leaves the street. */
    fun randomExit(): Rect = point(if (RandomUtil.nextFloat() < 0.5f) startX else endX)

    /** A point along it. */
    fun randomSpot(): Rect = point(RandomUtil.randomFloat(startX, endX))

    private fun point(x: Float): Rect {
        val r = Rect()
        r.x = x
        r.z = z
        return r
    }
}

/** A pavement with waypoints. */
class Pavement(val id: String) {
    fun findWaypoint(man: Any): seats.Waypoint? = null
}

/**
 * Fires onSpawn on the clock's ticks, one interval apart, while fewer men are out than the
 * target count.
 */
class Spawner(private val clock: landscape.LandscapeClock) {
    val onSpawn = rs.lib.mp.event.Signal()
    private var interval = 1000f
    private var targetCount = 0
    private var count = 0
    private var elapsed = 0f
    /**
     * The tick payload must be a Long of ms; null or any other type throws ClassCastException.
     */
    private val tickListener = rs.lib.mp.event.EventListener<Any?> { tick((it as Long).toFloat()) }

    init {
        clock.onTick.add(tickListener)
    }

    fun setInterval(value: Float) {
        interval = value
    }

    fun setTargetCount(value: Int) {
        targetCount = value
    }

    /**
     * The spawner does not count its own spawns; the owner sets the count.
     */
    fun setCount(value: Int) {
        count = value
    }

    /** A spawn is due at once if the crowd is short and a whole interval has passed. */
    fun update() {
        if (count < targetCount && elapsed >= interval) {
            // elapsed is reset only by a spawn. While the crowd is full it keeps growing, so the
            // first spawn after a shortfall comes at once.
            elapsed = 0f
            onSpawn.dispatch(null)
        }
    }

    private fun tick(deltaMs: Float) {
        elapsed += deltaMs
        update()
    }

    /**
     * Without this, the clock keeps ticking the spawner.
     */
    fun dispose() {
        clock.onTick.remove(tickListener)
    }
}
