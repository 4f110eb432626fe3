package town

import app.script.ScriptComponent
import app.welrivex.getWelriVex
import app.street.man.Man
import app.street.man.RouteScript
import app.welrivex.DoorLocation
import app.welrivex.Street
import landscape.LandscapeClock
import rs.lib.mp.event.EventListener

/**
 * A door trip that runs by itself on a clock: the man comes onto the door's street from one end
 * (side 1 start, 2 end), walks to the door and goes in; then, auto-disposing, he leaves.
 */
class DoorWalkIn(val man: Man, val location: DoorLocation, private val side: Int) : ScriptComponent() {
    private var autoDispose = false
    private var ticker: LandscapeClock? = null
    /**
     * Clock events must carry a Long time, or the cast throws.
     */
    private val tickListener = EventListener<Any?> { tick(it as Long) }

    fun setAutoDispose(value: Boolean) {
        autoDispose = value
    }

    fun setTicker(clock: LandscapeClock) {
        ticker = clock
    }

    override fun doStart() {
        // Heard from start to finish; a clock set after start is not heard.
        ticker?.onTick?.add(tickListener)
        val pm = man.getWelriVex().getPedestrianManager()
        val start = pm.randomiseStreetEntrance(location.street as Street, side)
        // Entering at the door's depth keeps the route on the door's line.
        start.z = location.doorZ
        runSubScript(RouteScript(man, pm.router.createRoute(location, start))) {
            // The route may end after this trip was finished elsewhere; then the next stage is not
            // started.
            if (!isRunning) return@runSubScript
            runSubScript(location.createScript(man)) { if (isRunning) finish() }
        }
    }

    override fun doFinish() {
        ticker?.onTick?.remove(tickListener)
        // Only with auto-dispose does the man leave; otherwise he stays with the caller.
        if (autoDispose) man.exited()
    }
}
