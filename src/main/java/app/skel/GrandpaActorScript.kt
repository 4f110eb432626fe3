/*
 * Runs the grandpa actor as an endless loop of waits and season steps. On start there is a 30%
 * chance of running step 7 at once; otherwise a wait between 25000 and 35000 is scheduled. When
 * the wait finishes, finishCallback picks a random step for the current season. When that step's
 * PastureHorse script finishes, scheduleCallback schedules the next wait.
 */
package app.skel

import app.dog.AnimalBehavior
import app.walk.LandscapeController
import core.Feedback
import app.spine.ActorModel
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObjectContainer
import app.script.ScriptComponent
import script.WaitScript
import kotlin.random.Random

class GrandpaActorScript(skelCreature: ActorModel) : ActorScript(skelCreature) {
    private val creature = skelCreature
    /**
     * Seeded lazily from the feedback seed plus this instance's hash code, so separate instances
     * draw different wait lengths.
     */
    private val randomHolder: Lazy<Random> = lazy { Random(Feedback.seedBase() + hashCode()) }

    private val landscapeView = skelCreature.landscapeView
    private val landscapeModel = (landscapeView.getLandscape() as? LandscapeController)?.life


    private fun getDisplayObject(): DisplayObjectContainer? {
        // Throws if the landscape is not a LandscapeController.
        val landscapeModel = checkNotNull(landscapeModel)
        return landscapeModel.getContainer()
    }
    private val random: Random
        get() = randomHolder.value

    private val finishCallback: ScriptComponent.Listener
            = ScriptComponent.Listener { applySeason() }

    private val scheduleCallback: ScriptComponent.Listener
            = ScriptComponent.Listener { scheduleNext() }

    fun runSeasonStep(action: Int, startIdle: Boolean = false) {
        creature.post {
            var step = action
            // Steps 2 to 5 depend on the state of the grandpa's own script
            if (step in 2..5) {
                val container = getDisplayObject()
                val child = container?.getChildByNameOrNull("grandpa")
                val actor = child as? ActorModel
                val grandpaScript = actor?.script as? AnimalBehavior

                // The step is kept when the grandpa script reports it is blocked by an action.
                // Otherwise startIdle either starts the grandpa's idle wait or reduces the step to
                // 0 or 1.
                if (grandpaScript == null || !grandpaScript.isBlockedByAction()) {
                    if (startIdle) {
                        grandpaScript?.startIdleWait()
                    } else {
                        // When the grandpa is busy or absent and no idle start is requested, steps
                        // 2..5 collapse to 0 or 1, e.g. 3 becomes 1 and 4 becomes 0.
                        step %= 2
                    }
                }
            }
            runScript(PastureHorse(creature, step), scheduleCallback)
        }
    }

    fun chooseSeasonStep(startIdle: Boolean = false) {
        val collection = mutableListOf(0, 1, 6)
        // Winter yields candidates 0, 1, 6, 4 and 5, and other seasons yield 0, 1, 6, 2 and 3.
        // Each is picked with chance 1/5 from the default generator, not the seeded one.
        collection.addAll(if (landscapeView.getLandscapeContext().getSeasonState().seasonId == "winter") {
            listOf(4, 5)
        } else {
            listOf(2, 3)
        })
        runSeasonStep(collection.random(Random.Default), startIdle)
    }

    fun scheduleNext() {
        runScript(WaitScript(random.nextLong(25000L, 35000L)), finishCallback)
    }

    private fun applySeason() {
        chooseSeasonStep()
    }

    override fun doStart() {
        if (random.nextFloat() <= 0.3f) {
            runSeasonStep(7)
        } else {
            scheduleNext()
        }
        super.doStart()
    }

    companion object
}
