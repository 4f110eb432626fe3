/*
 * Spawns one pasture animal at a time with a pause between them. Activation starts a 25 to 35
 * second wait, whose end spawns a PastureAnimal at a random edge. When that animal's script
 * finishes, the next wait starts, so the cycle repeats.
 */
package pasture

import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript as SkeletonBehavior
import app.script.ScriptComponent
import script.WaitScript
import app.spine.ActorModel

class PastureBehavior(private val skelCreature: ActorModel) : SkeletonBehavior(skelCreature) {
    private val random by lazy { Random.Default }

    private val delayFinishedListener: ScriptComponent.Listener = object : ScriptComponent.Listener {
        override fun onFinish(s: ScriptComponent) {
            onDelayFinished()
        }
    }

    private val walkFinishedListener = object : ScriptComponent.Listener {
        override fun onFinish(s: ScriptComponent) {
            onWalkFinished()
        }
    }

    /**
     * The animal is created in actor.post, and its finish listener chains into the next wait.
     */
    private fun spawnAnimalAt(startType: Int) = actor.post {
        val animal = PastureAnimal(skelCreature, startType)
        startWithListener(animal, walkFinishedListener)
    }

    /**
     * nextInt(2) gives 0 or 1, the only start types PastureAnimal accepts.
     */
    fun spawnAnimal() = spawnAnimalAt(random.nextInt(2))

    /** Brings a cow in now (the debug command "cow"). */
    fun activate() = spawnAnimal()

    // waits before the next animal is spawned
    private fun onWalkFinished() = startWithListener(WaitScript(random.nextLong(25000L, 35000L)), delayFinishedListener)

    private fun onDelayFinished() = spawnAnimal()

    /**
     * The first animal only appears after an initial wait.
     */
    override fun onActivate() {
        onWalkFinished()
        super.onActivate()
    }
}
