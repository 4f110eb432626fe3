/*
 * Keeps tractors coming on one creature in a loop: starting waits a random 60 to 120 seconds, then
 * a TractorActor script enters from a random side. When that tractor script finishes, the next
 * wait begins. The two finish listeners alternate to form the chain, and spawnCart can also start
 * a tractor outside it.
 */
package app.vehicles

import time.TimeUtils as TimeUtil
import rs.lib.mp.gl.actor.ActorScript
import app.script.ScriptComponent as Script
import script.WaitScript
import app.spine.ActorModel as SkeletonCreature
import kotlin.random.Random

class TractorScheduler(private val creature: SkeletonCreature) : ActorScript(creature) {
    /**
     * The random source is seeded from the current time on first use.
     */
    private val random: Random by lazy { Random(TimeUtil.now()) }

    private fun createCart(startType: Int) {
        (actor as SkeletonCreature).whenReady {
            runScript(TractorActor(this@TractorScheduler.creature, startType), scheduleListener)
        }
    }

    private val spawnListener: Script.FinishCallback = object : Script.FinishCallback {
        override fun onFinish(script: Script) {
            this@TractorScheduler.onSpawnFired()
        }
    }

    private val scheduleListener: Script.FinishCallback = object : Script.FinishCallback {
        override fun onFinish(script: Script) {
            this@TractorScheduler.scheduleSpawn()
        }
    }

    private fun scheduleSpawn() {
        // The upper bound is exclusive, so the wait is between 60000 and 119999 ms.
        runScript(WaitScript(random.nextLong(60000L, 120000L)), spawnListener)
    }

    fun spawnCart() {
        // The result 0 starts the tractor at the left edge and 1 at the right edge.
        createCart(random.nextInt(2))
    }

    private fun onSpawnFired() {
        spawnCart()
    }

    override fun onStart() {
        scheduleSpawn()
        super.onStart()
    }
}
