package app.welrivex

/** A point of a route on the street network: its road, the road's end it is at (1 start, 2 end, -1 none), its edge, x and z. */
open class Rect {
    var road: StreetSegment? = null
    private var side = -1
    var edge = 0
    /** NaN keeps the man's own x (or z) on his way through the point. */
    var x = Float.NaN
    var z = Float.NaN
    /** The road, as the bench scenario names it. */
    var area: StreetSegment?
        get() = road
        set(value) {
            road = value
        }

    fun setSide(value: Int) {
        side = value
    }

    fun getSide(): Int = side

    override fun toString() = "Rect(road=$road, side=$side, x=$x, z=$z)"
}

/** An avenue: a road running in depth, from startZ to endZ, whose edges' x depend on z. */
class Renderable(x1: Float, x2: Float, z: Float, z2: Float) : StreetSegment(x1, x2, z, z2) {
    fun getEdgeX(z: Float, edge: Int): Float = if (edge == 1) startX else endX
}

/** A bench a man may take as his place. */
class Bench : Rect() {
    var man: Any? = null
        private set

    fun isOccupied(): Boolean = man != null

    fun occupy(value: Any) {
        man = value
    }
}

/** How long a gathering lasts. */
class GatheringSchedule(private val duration: Float) {
    fun getDuration(): Float = duration
}

/** A place where people gather (a market, a concert) with its entrances. */
class Gathering(private val capacity: Float, val schedule: GatheringSchedule) {
    private val entrances = ArrayList<app.entrance.Entrance>()
    private var fill = 0.5f

    fun getFillRatio(): Float = fill
    fun getCapacity(): Float = capacity
    fun isEnabled(): Boolean = true
    fun isOpen(): Boolean = true
    fun getEntrances(): List<app.entrance.Entrance> = entrances
    fun randomEntrance(free: Boolean): app.entrance.Entrance? = entrances.randomOrNull()
}

/** A path through a park where men stroll. */
class Walkway(val density: Float) {
    fun randomExit(): Rect = Rect()
    fun randomSpot(): Rect = Rect()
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

    fun setCount(value: Int) {
        count = value
    }

    /** A spawn is due at once if the crowd is short and a whole interval has passed. */
    fun update() {
        if (count < targetCount && elapsed >= interval) {
            elapsed = 0f
            onSpawn.dispatch(null)
        }
    }

    private fun tick(deltaMs: Float) {
        elapsed += deltaMs
        update()
    }

    fun dispose() {
        clock.onTick.remove(tickListener)
    }
}
