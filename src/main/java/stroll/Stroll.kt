package stroll

import app.script.ScriptComponent
import app.street.man.Man
import app.street.man.RouteScript
import app.welrivex.Walkway
import util.RandomUtil

/**
 * A man strolling on a walkway: from where he stands he walks to a few spots along it, stopping a
 * moment at each, and leaves by one of its exits.
 */
class Stroll(val walkway: Walkway, val man: Man) : ScriptComponent() {
    private var stops = 0
    private var pause = -1L

    override fun doStart() {
        // The number of spots to visit. The walk after the last spot goes to an exit.
        stops = RandomUtil.randomInt(1, 3)
        walkOn()
    }

    private fun walkOn() {
        // Post-decrement: with stops=2 he walks to two spots, and the third walk leaves.
        val leave = stops-- == 0
        val target = if (leave) walkway.randomExit() else walkway.randomSpot()
        runSubScript(RouteScript(man, listOf(target))) {
            if (!isRunning) return@runSubScript
            // Leaving finishes the stroll. Otherwise a pause starts, counted in doTick.
            if (leave) finish() else pause = 0
        }
    }

    override fun doTick(delta: Long) {
        // -1 while walking, so ticks then do nothing.
        if (pause < 0) return
        pause += delta
        if (pause >= PAUSE_MS) {
            // Reset before walkOn(), so no pause is counted during the next walk.
            pause = -1
            walkOn()
        }
    }

    private companion object {
        const val PAUSE_MS = 3000L
    }
}
