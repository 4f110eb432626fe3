package app.street.man

import app.script.ScriptComponent
import app.welrivex.getWelriVex
import app.welrivex.Rect
import rs.lib.mp.gl.actor.Actor2d
import seating.Seat
import seating.SeatAction
import town.DoorFront
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Walks a man along a route at a walking pace: a man new to the street starts at its first point,
 * one on it walks there first. A point's NaN x or z keeps his own. Sitting, he sits down at the
 * seat that ends the route a while. A man whose own script it is goes in through the door he
 * reaches at the end of it.
 */
class RouteScript(val man: Man, val route: List<Rect>) : ScriptComponent() {
    /**
     * A new man is placed at point 0 and heads for point 1. A man already on the street walks to
     * point 0 first.
     */
    private var next = 1
    private var sitting = false
    /**
     * -1 means he is not sitting. Otherwise it counts the ms he has sat.
     */
    private var sitTime = -1L
    var onFinishCallback: FinishListener? = null

    fun setSitting(value: Boolean) {
        sitting = value
    }

    override fun doStart() {
        (man.seat as? Seat)?.let {
            // The seat is cleared only if it holds this man.
            if (it.man === man) it.man = null
            man.seat = null
        }
        val welriVex = man.getWelriVex()
        if (welriVex.containsMan(man)) {
            next = 0
        } else {
            val start = route.first()
            if (!start.x.isNaN()) man.worldX = start.x
            if (!start.z.isNaN()) man.worldZ = start.z
            welriVex.addMan(man)
        }
        man.isWalking = true
        // A one-point route for a new man finishes at once, since next starts at 1.
        if (next >= route.size) finish()
    }

    override fun doTick(delta: Long) {
        if (sitTime >= 0) {
            sitTime += delta
            if (sitTime >= SIT_MS) finish()
            return
        }
        // He moves toward one point per tick. Step length left over after reaching a point is
        // dropped.
        val target = route[next]
        val tx = if (target.x.isNaN()) man.worldX else target.x
        val tz = if (target.z.isNaN()) man.worldZ else target.z
        val dx = tx - man.worldX
        val dz = tz - man.worldZ
        val d = hypot(dx, dz)
        // Example: at 90 units a second, a 20 ms tick moves him 1.8 units.
        val step = SPEED * delta / 1000f
        // When |dx| is 0.01 or less, he keeps the direction he had.
        if (abs(dx) > 0.01f) man.direction = if (dx > 0) Actor2d.DIRECTION_RIGHT else Actor2d.DIRECTION_LEFT
        // He snaps to the point instead of overshooting it.
        if (d <= step) {
            man.worldX = tx
            man.worldZ = tz
            next++
            if (next >= route.size) arrive()
            return
        }
        man.worldX += dx / d * step
        man.worldZ += dz / d * step
    }

    private fun arrive() {
        // He sits only when sitting is set and the route ends at a SeatAction. doTick then
        // finishes him after 3000 ms.
        if (sitting && route.last() is SeatAction) {
            man.isWalking = false
            sitTime = 0
            return
        }
        finish()
    }

    override fun doFinish() {
        man.isWalking = false
        val end = route.last()
        // A cancelled route still stops the walking, but it does not seat him, call the callback
        // or take him through a door.
        if (isCancelled) return
        if (end is SeatAction && sitTime >= 0) end.seat.bench?.seated(end.seat, man)
        onFinishCallback?.onFinish(this)
        // Only the man's own script leads him through the door. A RouteScript run in any other way
        // ends at the door.
        if (end is DoorFront && man.manScript === this) {
            // runScript makes the door's script his manScript, so his exit listener ignores this
            // finish. It also skips the cancel, since this script is no longer running.
            man.runScript(end.location.createScript(man))
        }
    }

    companion object {
        /** Art units a second. */
        const val SPEED = 90f
        const val SIT_MS = 3000L
    }
}
