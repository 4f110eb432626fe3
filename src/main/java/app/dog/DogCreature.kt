/*
 * Runs an old man's game of fetch with a dog. onPrepare finds the dog's fetch-game script, either
 * on the dog itself or through DogScriptBase, and starts it, waiting until the dog is ready if
 * needed. refillCommands picks the next throw, and setState2 starts each custom state's animation
 * and catch callback. onUpdate then moves the stick each frame from the man's head toward the dog
 * or the gate, blending its scale and rotation. stickShown, progress and attemptsLeft are shared
 * by these methods, and setting leaving sends any running throw to state 3 and queues the exit
 * commands.
 */
package app.dog

import game.fetch.DogScriptBase
import game.fetch.FetchGameBehavior
import app.math.Vector2
import app.walk.state2
import app.walk.stateRaw
import kotlin.math.min
import kotlin.random.nextInt
import app.debug.DebugFlags
import app.debug.Log
import app.spine.ActorModel

class DogCreature(
    context: AnimalBehavior,
    obj: ActorModel,
    mood: WoodcutterMood,
    skipIntro: Boolean,
    variant: Int,
) : GrandpaActor(Companion, context, obj, variant) {

    private val mood = mood
    private val skipIntro = skipIntro
    private var attemptsLeft = 0
    private var progress = 0.0f
    private var stickShown = false
    private var leaving = false
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")

    /**
     * nextInt(IntRange) includes both ends, so the man gets 3, 4 or 5 throws.
     */
    init {
        attemptsLeft = random.nextInt(ATTEMPT_RANGE)
        turnMode = 1
    }

    /**
     * Looked up by child name on each access, so the result is null once the child is removed or
     * is not an ActorModel.
     */
    private val dogActor: ActorModel?
        get() = container?.getChildByNameOrNull("dog") as? ActorModel

    private val fetchGameBehavior: FetchGameBehavior?
        get() {
            val behavior = dogActor?.script
            // The dog's script is either the fetch game itself or a DogScriptBase that holds the
            // fetch game.
            return (behavior as? FetchGameBehavior) ?: (behavior as? DogScriptBase)?.fetchGame as? FetchGameBehavior
        }

    private val stickActor: ActorModel?
        get() = container?.getChildByNameOrNull("stick") as? ActorModel

    /**
     * If the game can't start now, the start waits on dog.whenReady, sets the script mode first
     * and throws if the script is not a DogScriptBase. Without a dog nothing starts here.
     */
    override fun onPrepare() {
        super.onPrepare()
        val fetchGame = fetchGameBehavior
        if (fetchGame == null || !isDogInView) {
            val dog = dogActor
            if (dog != null) {
                dog.whenReady {
                    val script = dogActor?.script as? DogScriptBase
                        ?: throw IllegalStateException("Required value was null.")
                    script.mode = 3
                    fetchGameBehavior?.startFetchGame(getVariant())
                }
            }
        } else {
            fetchGame.startFetchGame(getVariant())
        }
        // The stick is added to the container even when the game start was deferred.
        val parent = container ?: return
        villageView?.actorLoader?.addStick(parent)
    }

    /**
     * All must hold: fetch mode other than 4, dog worldZ at most 350, and alpha at least 0.9. For
     * example, alpha 0.85 gives false.
     */
    private val isDogInView: Boolean
        get() {
            val behavior = fetchGameBehavior
            val dog = dogActor
            return dog != null && behavior != null &&
                behavior.getMode() != 4 && dog.worldZ <= 350.0f &&
                dog.content.alpha >= 0.9f
        }

    override fun setState2(state: Int, duration: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.info("===" + actor.name + ".setState(" + describeState(state) + ", " + duration + ")")
        }
        // Custom states are stored in stateRaw and stateArg before dispatch so that onUpdate reads
        // them through state2.
        if (state < 2000) {
            super.setState2(state, duration)
            return
        }
        stateRaw = state
        stateArg = duration
        when (state) {
            // Each new throw uses up one attempt, resets progress and hides the stick until the
            // animation's "stick" event sets stickShown. The catch controller is cleared so that
            // only this throw's hide callback remains.
            2001, 2002 -> {
                if (leaving) {
                    setState2(3)
                } else {
                    attemptsLeft = attemptsLeft - 1
                    progress = 0.0f
                    stickShown = false
                    stickActor?.let { it.visible = false }
                    val throwAnim = animationNames[0]
                    val entry = playTrackAnimation(0, throwAnim, false, true)
                    entry?.setListener(spineObject.threadController) { _, eventType, _, name ->
                        if (eventType == 5 && name == "stick") stickShown = true
                    }
                    // Throws if the fetch game is gone at this point.
                    val behavior = fetchGameBehavior ?: throw IllegalStateException("Required value was null.")
                    behavior.getCatchController().removeAll()
                    behavior.getCatchController().add {
                        stickShown = false
                        stickActor?.let { it.visible = false }
                    }
                }
            }
            // onUpdate waits for this track-0 animation to finish.
            2003 -> {
                val petAnim = animationNames[1]
                playTrackAnimation(0, petAnim, false)
            }
            2004 -> {
                stickActor?.let { it.visible = false }
                val behavior = fetchGameBehavior
                behavior?.onFetchEnd()
                setState2(3)
            }
        }
    }

    /**
     * The stick is detached and disposed before the base hide, then the fetch game is ended.
     */
    override fun hideActor() {
        val stick = stickActor
        if (stick != null) {
            container?.removeChild(stick)
            stick.dispose()
        }
        super.hideActor()
        fetchGameBehavior?.onFetchEnd()
    }

    override fun onActivate() {
        val behavior = fetchGameBehavior
        // With a dog and game present, no skipped intro and the dog out of view, the actor
        // finishes without queuing any command.
        if (dogActor != null && behavior != null && !skipIntro && !isDogInView) {
            finish()
        } else {
            addCommand(1001)
            addCommand(1002)
            // An odd variant places the actor straight at route node 1, and an even variant queues
            // the walk-in commands, with 1009 only when the mood reports firewood time.
            if ((getVariant() and 1).toUInt() != 0u) {
                val navState = routeGraph.getNode(1).position
                actor.worldX = navState.coords()[0]
                actor.worldZ = navState.coords()[1]
            } else {
                addCommand(1007)
                if (mood.isTimeForFirewood()) addCommand(1009)
                addCommand(14, 1)
                addCommand(1008, 0)
            }
            super.onActivate()
        }
    }

    override fun onUpdate(millis: Long) {
        super.onUpdate(millis)
        // The frame step is capped, so a 500 ms frame counts as 0.1 s.
        val dt = min(millis / 1000.0f, 0.1f)
        val state = state2
        if (state == 3) {
            super.setState2(3, 0)
            return
        }
        when (state) {
            2001 -> {
                if (leaving) {
                    setState2(3)
                } else {
                    val stick = stickActor!!
                    stick.visible = stickShown
                    if (stickShown) {
                        val behavior = fetchGameBehavior ?: throw IllegalStateException("Required value was null.")
                        val entry = behavior.trackEntries[0] ?: throw IllegalStateException("Required value was null.")
                        val trackTime = entry.trackTime
                        // Time in seconds until the 1 s mark of the fetch behavior's track 0, at
                        // its speed. For example, trackTime 0.5 and timeScale 1 give 0.5.
                        val timeLeft = (30 / 30.0f - trackTime) / entry.timeScale
                        val headPos = Vector2(actor.worldX, actor.worldY).add(HEAD_OFFSET)
                        val dogPos = Vector2(behavior.actor.worldX, behavior.actor.worldY).sub(DOG_OFFSET)
                        // Each frame covers dt/timeLeft of the remaining gap. From 0 with dt 0.05
                        // and timeLeft 0.5, progress becomes 0.1. It reaches 1 only when dt is at
                        // least timeLeft.
                        progress += (1.0f - progress) * dt / timeLeft
                        // Moves the stick from the head position towards the dog as progress grows
                        val interpolated = dogPos.sub(headPos).mul(progress)
                        val finalPos = headPos.add(interpolated)
                        stick.worldX = finalPos.coords()[0]
                        stick.worldY = finalPos.coords()[1]
                        stick.worldZ = actor.worldZ
                        // Scale is blended linearly, but both ends are 0.75, so the stick stays at
                        // 0.75.
                        stick.scale = SCALE_RANGE.coords()[0] +
                            progress * (SCALE_RANGE.coords()[1] - SCALE_RANGE.coords()[0])
                        // Rotation is blended in degrees, then multiplied by π/180 to get radians.
                        // At progress 0.5 it is -37 + 0.5 × (-360) = -217°.
                        stick.rotation = (ROTATION_RANGE_A.coords()[0] +
                            progress * (ROTATION_RANGE_A.coords()[1] - ROTATION_RANGE_A.coords()[0])) * 0.017453292f
                        // On arrival the behavior's onCatch takes over, and the catch callback
                        // from setState2 hides the stick.
                        if (progress >= 1.0f) {
                            stickShown = false
                            behavior.onCatch()
                        }
                    } else if ((progress > 1.0E-6f || fetchGameBehavior?.isIdle() == true)) {
                        setState2(3)
                    }
                }
            }
            2002 -> {
                if (leaving) {
                    setState2(3)
                } else {
                    val stick = stickActor!!
                    stick.visible = stickShown
                    if (stickShown) {
                        val startPos = Vector2(actor.worldX, actor.worldY).add(HEAD_OFFSET)
                        // The target is route node 5 shifted 40 units left, with y set to 0.
                        val gateWorld = routeGraph.getNode(5).position.copy()
                        val mutableWorld = gateWorld.coords()
                        mutableWorld[0] -= 40.0f
                        gateWorld.coords()[1] = 0.0f
                        // This throw is linear and takes about 1 s of capped time. With dt 0.1 it
                        // takes 10 frames.
                        progress = Math.min(
                            Math.max(progress + dt / 1.0f, 0.0f),
                            1.0f
                        )
                        val interpolated = gateWorld.sub(startPos).mul(progress)
                        val finalPos = startPos.add(interpolated)
                        stick.worldX = finalPos.coords()[0]
                        stick.worldY = finalPos.coords()[1]
                        stick.worldZ = actor.worldZ
                        stick.scale = SCALE_RANGE.coords()[0] +
                            progress * (SCALE_RANGE.coords()[1] - SCALE_RANGE.coords()[0])
                        // Blends from 143° to -540°, so at progress 0.5 the angle is -198.5°.
                        stick.rotation = (ROTATION_RANGE_B.coords()[0] +
                            progress * (ROTATION_RANGE_B.coords()[1] - ROTATION_RANGE_B.coords()[0])) * 0.017453292f
                        // An over-the-gate throw finishes without calling onCatch.
                        if (progress >= 1.0f) {
                            stickShown = false
                            setState2(3)
                        }
                    } else if (fetchGameBehavior?.isIdle() == true) {
                        setState2(3)
                    }
                }
            }
            2003 -> simpleStateUpdateWaitTrack(0, dt)
        }
    }

    override fun refillCommands() {
        val behavior = fetchGameBehavior
        // While leaving, petting is queued only if the fetch is still active, and then the same
        // ending runs as when the attempts are used up.
        if (leaving) {
            if (behavior != null && behavior.isFetchActive()) addCommand(2003)
            addCommand(2004)
            addCommand(14, 2)
            addCommand(1013)
            addCommand(1006)
            addCommand(5)
            return
        }
        if (behavior == null) return
        // Nothing is queued until the fetch behavior is idle, so this is retried on later refills.
        if (!behavior.isIdle()) return
        // When more than 100 units apart horizontally, the man throws the stick into the dog's
        // mouth while the dog jumps.
        if (Math.abs(actor.worldX - behavior.actor.worldX) > 100.0f) {
            addCommand(2001)
            addCommand(1012)
            behavior.startJump()
        } else if (attemptsLeft > 0) {
            // A coin flip either sends the dog back with no command queued this time, or starts a
            // throw over the gate.
            if (random.nextBoolean()) {
                behavior.goToInitialPosition()
            } else {
                addCommand(2002)
                addCommand(1012)
                behavior.startThrowOver()
            }
        } else {
            addCommand(2003)
            addCommand(2004)
            addCommand(14, 2)
            addCommand(1013)
            addCommand(1006)
            addCommand(5)
        }
    }

    override fun describeState(state: Int): String = when (state) {
        2001 -> "THROW_IN_MOUTH"
        2002 -> "THROW_OVER"
        2003 -> "PET_HEAD"
        2004 -> "END_GAME"
        else -> super.describeState(state)
    }

    /**
     * Throw states check this flag in setState2 and onUpdate, and refillCommands checks it too.
     */
    fun setLeaving(leave: Boolean) {
        leaving = leave
    }

    companion object {
        private val ATTEMPT_RANGE: IntRange = IntRange(3, 5)
        /**
         * Added to the man's position to get the stick's start point.
         */
        private val HEAD_OFFSET: Vector2 = Vector2(-95.0f, -83.0f)
        /**
         * Subtracted from the dog's position to get the catch point.
         */
        private val DOG_OFFSET: Vector2 = Vector2(-36.0f, 70.0f)
        val STICK_OFFSET: Vector2 = Vector2(-45.0f, -0.0f)
        private val ROTATION_RANGE_A = Vector2(-37.0f, -397.0f)
        val SCALE_RANGE = Vector2(0.75f, 0.75f)
        private val ROTATION_RANGE_B = Vector2(143.0f, -540.0f)
    }
}
