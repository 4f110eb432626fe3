package app.street.man

import app.script.ScriptComponent
import app.welrivex.getWelriVex
import app.welrivex.Rect
import rs.lib.mp.gl.actor.Actor2d
import town.DoorFront
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Walks a man along a route, from its first point to its last, at a walking pace. A man whose own
 * script it is goes in through the door he reaches at the end of it.
 */
class RouteScript(val man: Man, val route: List<Rect>) : ScriptComponent() {
    private var next = 1

    override fun doStart() {
        val start = route.first()
        man.worldX = start.x
        man.worldZ = start.z
        man.isWalking = true
        if (!man.getWelriVex().containsMan(man)) man.getWelriVex().addMan(man)
        if (route.size < 2) finish()
    }

    override fun doTick(delta: Long) {
        val target = route[next]
        val dx = target.x - man.worldX
        val dz = target.z - man.worldZ
        val d = hypot(dx, dz)
        val step = SPEED * delta / 1000f
        if (abs(dx) > 0.01f) man.direction = if (dx > 0) Actor2d.DIRECTION_RIGHT else Actor2d.DIRECTION_LEFT
        if (d <= step) {
            man.worldX = target.x
            man.worldZ = target.z
            next++
            if (next >= route.size) finish()
            return
        }
        man.worldX += dx / d * step
        man.worldZ += dz / d * step
    }

    override fun doFinish() {
        man.isWalking = false
        val end = route.last()
        if (!isCancelled && end is DoorFront && man.manScript === this) {
            man.runScript(end.location.createScript(man))
        }
    }

    companion object {
        /** Art units a second. */
        const val SPEED = 90f
    }
}
