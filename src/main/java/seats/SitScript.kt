package seats

import app.script.ScriptComponent
import app.street.man.Man
import app.street.man.RouteScript
import app.welrivex.Rect
import app.welrivex.getWelriVex
import seating.Seat
import seating.Seating
import util.RandomUtil
import kotlin.math.abs

/**
 * Makes the man who took the seat sit on it a while: he walks there from where he comes onto the
 * street (or, instant, sits there from the start, part of his while gone), then gets up and walks
 * on to a finish of his own.
 */
class SitScript(val seating: Seating, val seat: Seat) : ScriptComponent() {
    /**
     * Throws for a seat nobody has taken. The man is fixed here, even if the seat changes hands
     * later.
     */
    private val man: Man = checkNotNull(seat.man) { "the seat is not taken" }
    private var instant = false
    /**
     * -1 while he is not seated, so ticks before sit() do nothing.
     */
    private var sitTime = -1L
    private var sitMs = 0L

    fun setInstant(value: Boolean) {
        instant = value
    }

    override fun doStart() {
        val welriVex = man.getWelriVex()
        val place = place()
        if (instant) {
            man.worldX = place.x
            man.worldZ = place.z
            welriVex.addMan(man)
            // Instant: he starts on the seat already partway through his stay, so only a random
            // part of a full stay is left.
            sit(RandomUtil.randomFloat(0f, 1f))
            return
        }
        val pm = welriVex.getPedestrianManager()
        // A man already on the street walks straight to the seat. Otherwise he comes in from a
        // random start.
        val route = if (welriVex.containsMan(man)) listOf(place) else pm.routeBetween(pm.randomiseRouteStart(man), place)
        // Sits only if this script still runs when the walk ends, and for a full stay.
        runSubScript(RouteScript(man, route)) { if (isRunning) sit(1f) }
    }

    /** He sits down for the given part of a while. */
    private fun sit(part: Float) {
        man.isWalking = false
        man.seat = seat
        sitTime = 0
        // For example, a part of 0.5 and a draw of 30000 gives 15000 ms. A part of 0 gets him up
        // on the first tick.
        sitMs = (RandomUtil.randomFloat(MIN_SIT_MS, MAX_SIT_MS) * part).toLong()
    }

    override fun doTick(delta: Long) {
        if (sitTime < 0) return
        sitTime += delta
        if (sitTime >= sitMs) getUp()
    }

    /** He leaves the seat and walks on: the walk is his script now. */
    private fun getUp() {
        // Reset first, so later ticks do not call getUp() again.
        sitTime = -1
        val pm = man.getWelriVex().getPedestrianManager()
        val start = place()
        // The walk starts at the seat's place, and the finish is picked from there.
        man.runScript(RouteScript(man, pm.routeBetween(start, pm.randomiseRouteFinish(man, start))))
    }

    override fun doFinish() {
        // Clears only the links that still join this man and seat, so a seat someone else has
        // taken since stays his.
        if (seat.man === man) seat.man = null
        if (man.seat === seat) man.seat = null
    }

    /** The seat as a route point, on the street nearest to it. */
    private fun place(): Rect {
        val r = Rect()
        // The nearest street by startZ only. The road is null when there are no streets.
        r.road = man.getWelriVex().streets.minByOrNull { abs(it.startZ - seat.z) }
        r.x = seat.centerX()
        r.z = seat.z
        return r
    }

    private companion object {
        const val MIN_SIT_MS = 15000f
        const val MAX_SIT_MS = 40000f
    }
}
