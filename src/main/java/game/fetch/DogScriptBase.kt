package game.fetch

import app.script.ScriptComponent
import app.spine.ActorModel
import rs.lib.mp.gl.actor.ActorScript
import script.WaitScript
import kotlin.random.Random

/**
 * The dog's scheduler: after a wait of 25-35 s the dog comes in (a FetchGameBehavior in the
 * entrance mode `mode`, or a random one of 0-3 when it is -1), lives its idle life and leaves; then
 * the next wait begins. activate() brings the dog in now.
 */
class DogScriptBase(private val dog: ActorModel) : ActorScript(dog) {
    /** Setting it brings the dog in now in that entrance mode, unless it is in the scene already (DogCreature sets 3 for the fetch game). */
    var mode = -1
        set(value) {
            // Stored before activate() so that startGame() uses the new mode.
            field = value
            activate()
        }
    var fetchGame: FetchGameBehavior? = null
        private set

    private val gameFinished = ScriptComponent.FinishListener {
        fetchGame = null
        scheduleNext()
    }

    private val waitFinished = ScriptComponent.FinishListener { startGame() }

    override fun onActivate() {
        scheduleNext()
    }

    private fun scheduleNext() {
        // Once the script stops running, a late finish schedules nothing.
        if (!isRunning) return
        // The upper bound is exclusive, so waits run from 25000 to 34999 ms.
        runSubScript(WaitScript(Random.nextLong(25000L, 35000L)), waitFinished)
    }

    private fun startGame() {
        if (!isRunning) return
        // nextInt(4) gives 0 to 3.
        val game = FetchGameBehavior(dog, if (mode >= 0) mode else Random.nextInt(4))
        fetchGame = game
        runSubScript(game, gameFinished)
    }

    /** Brings the dog in now, unless it is in the scene already. */
    fun activate() {
        if (fetchGame != null) return
        // A pending wait is dropped and cancelled so the dog comes in now.
        subScript?.let {
            subScript = null
            it.cancel()
        }
        startGame()
    }
}
