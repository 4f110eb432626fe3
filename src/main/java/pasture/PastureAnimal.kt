/*
 * A walking spine actor that enters from one screen edge, wanders between a fixed set of route
 * nodes and grazes with step, head and tail animations. refillCommands fills the queue, either
 * with a route between two start tiles or with seven step-and-wait cycles. setState2 turns states
 * from 1000 up into animations on track 0 or 2, and onUpdate advances them each frame. Each new
 * track-0 animation either starts the two side timers (walk and step animations) or stops them.
 * While they run, updateStepTimers(2) layers tail clips on track 1 and grass pinching on track 2.
 */
package pasture

import app.debug.DebugFlags
import core.Feedback
import app.debug.Log
import app.util.NumberUtil
import kotlin.random.Random
import app.math.Vector2
import rs.lib.mp.pixi.Point
import rs.lib.mp.spine.SpineTrackEntry
import app.spine.ActorModel
import app.random.WeightedPicker
import app.walk.WalkingSpineActor
import app.walk.state2
import app.walk.stateRaw

class PastureAnimal(skeletonCreature: ActorModel, private var startType: Int) : WalkingSpineActor(Companion, skeletonCreature) {

    /**
     * Duration is in seconds and timestamp in milliseconds; a timestamp of 0 means stopped, so
     * mode 2 skips the timer and mode 0 restarts it.
     */
    class StepTimer(var duration: Float, var timestamp: Long)

    /**
     * Timer at index i drives track i + 1: index 0 plays tail clips on track 1 and index 1 plays
     * grass pinching on track 2.
     */
    private var stepTimers = arrayOf(StepTimer(0f, 0), StepTimer(0f, 0))
    /**
     * Order matters: onActivate scans forward for start type 0 and backward for type 1, and the
     * last entry gives the entry depth.
     */
    private val startTiles = arrayOf(39, 38, 37, 15, 11, 29, 30, 31)

    private val animationNames =
            arrayOf<String>(
                    "pasture/default_1_step",
                    "pasture/default_2_step",
                    "pasture/default_head_pinching_grass",
                    "idle/head_moo",
                    "idle/head_up",
                    "idle/tail_1",
                    "idle/tail_2",
                    "idle/tail_3",
                    "idle/tail_4",
            )

    init {
        setMode(2)
        setTurnRate(1f)
        setWalkSpeed(100f)
        setMinAccel(1f)
        setMaxAccel(1f)
        setDamping(4.0f)
    }

    /**
     * Back-dates the timer by one second with zero duration, so the next mode-2 check fires once
     * the track's current clip is shorter than one second, e.g. 1 - 0.6 = 0.4 > 0.
     */
    private fun resetStepTimer(track: Int) {
        val timer = stepTimers[track - 1]
        timer.timestamp = Feedback.getTimeMs() - 1000
        timer.duration = 0f
    }

    // 0 - start the timers, 1 - stop the side tracks, 2 - play side animations when a timer expires
    private fun updateStepTimers(operation: Int) {
        when (operation) {
            0 -> {
                if (stepTimers[0].timestamp == 0L) {
                    stepTimers[0].timestamp = Feedback.getTimeMs()
                    // With a fraction in [0,1), 8 + toInt(4 × fraction) yields whole seconds from
                    // 8 to 11.
                    stepTimers[0].duration = stepDelayRange.start + ((stepDelayRange.endInclusive - stepDelayRange.start) * random.nextFloat()).toInt()
                }
                if (stepTimers[1].timestamp == 0L) {
                    stepTimers[1].timestamp = Feedback.getTimeMs()
                    // Grass-pinching timer gets 1 to 3 seconds.
                    stepTimers[1].duration = 1f + Random.nextFloat() * 2
                }
            }
            2 -> {
                val currentTime = Feedback.getTimeMs()
                stepTimers.forEachIndexed { index, timer ->
                    val trackIndex = index + 1
                    val timerTimestamp = timer.timestamp
                    if (timerTimestamp == 0L) {
                        return@forEachIndexed
                    }
                    val entry = trackEntries[trackIndex]
                    val entryDuration = if (entry == null) 0f else entry.animationEnd - entry.animationStart
                    // The wait counts from the end of the track's current clip: started 5000 ms
                    // ago, a 1.5 s clip and a 3 s duration give 5 - 1.5 = 3.5 > 3, so it fires.
                    if ((currentTime - timerTimestamp) * 0.001f - entryDuration > timer.duration) {
                        when (trackIndex) {
                            2 -> {
                                val anim = trackAnimations[0]
                                // Grass pinching is only layered while the base track shows a step
                                // animation; otherwise the timer is just rescheduled.
                                if (anim == animationNames[0] || anim == animationNames[1]) {
                                    playTrackAnimation(trackIndex, animationNames[2], true, false)
                                }
                                // Next grass check in 2 to 4 seconds.
                                timer.duration = 2 + 2 * Random.nextFloat()
                            }

                            1 -> {
                                playTrackAnimation(
                                    trackIndex,
                                    listOf(
                                        animationNames[5], animationNames[6], animationNames[7], animationNames[8]
                                    ).random(Random),
                                    false,
                                    false
                                )
                                // Same whole-second 8 to 11 spread as the tail timer's first
                                // start.
                                timer.duration = stepDelayRange.start.toFloat() + ((stepDelayRange.endInclusive.toFloat() - stepDelayRange.start.toFloat()) * random.nextFloat()).toInt()
                            }
                        }
                        // Restarted whether or not a clip was played, so an idle timer keeps
                        // polling.
                        timer.timestamp = Feedback.getTimeMs()
                    }
                }
            }

            1 -> {
                // Fades both side tracks over 0.2 s and marks the timers stopped, so the next mode
                // 0 draws fresh delays.
                stepTimers.forEachIndexed { index, timer ->
                    stopTrack(index + 1, 0.2f)
                    timer.timestamp = 0
                }
            }
        }
    }

    override fun playTrackAnimation(track: Int, name: String, loop: Boolean, reverse: Boolean, overwriteQueue: Boolean): SpineTrackEntry? {
        // Captured so that side timers are only touched when a new entry actually replaced track
        // 0.
        val previous = trackEntries[0]
        val e = super.playTrackAnimation(track, name, loop, reverse, overwriteQueue)
        if (track == 0 && previous != trackEntries[0]) {
            // Walk and step animations keep side timers running; any other base animation stops
            // the side tracks.
            if (setOf<String>("walk/default", "walk/stay", animationNames[0], animationNames[1]).contains(trackAnimations[0])) {
                updateStepTimers(0)
            }
            else {
                updateStepTimers(1)
            }
        }
        return e
    }

    /**
     * The first matching rule wins: walk/default to walk/turn gives 0.2, not the generic 0.35 for
     * turns, and any blend to or from grass pinching takes 0.8.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            cur == animationNames[2] || next == animationNames[2] -> 0.8f
            cur == "walk/default" && next.startsWith("idle/") -> 0.25f
            next == animationNames[0] -> 0.2f
            next == "walk/turn" -> 0.35f
            else -> super.getMixDuration(cur, next)
        }
    }

    override fun getAnimationSpeed(): Float {
        var f = 0f
        val entry = spineObject.state.getCurrent(0)
        if (entry != null) {
            val name = entry.animationName
            if (name != null) {
                val progress = entry.trackTime / entry.trackDuration
                when {
                    // Step animations move at half walk speed for the first 80% of the clip, then
                    // stand still: walkSpeed 100 gives 50, then 0.
                    setOf<String>(animationNames[0], animationNames[1]).contains(name) -> f = if (progress < 0.8f) walkSpeed * 0.5f else 0f
                    else -> f = super.getAnimationSpeed()
                }
            }
        }
        return f
    }

    /**
     * With s = (x + 1000) / 530 and t = max(1 - s², 0), the smoothstep t²(3 - 2t) is scaled by 25:
     * x = -1000 gives 25, x = -735 gives about 21.1, x = -470 or -1530 gives 0.
     */
    override fun getGroundLevel(pos: Vector2): Float {
        val t = Math.max(
            1f - ((pos.coords()[0] + 1000f) / (20f + 490f + 20f)).let {
                it * it
            }, 0f
        )
        return t * t * (3f - 2f * t) * 25
    }

    override fun hideActor() {
        super.hideActor();
        // A hidden actor stops its side tracks and timers.
        updateStepTimers(1)
    }

    override fun onActivate() {
        // Starts invisible; entering state 1000 sets alpha back to 1.
        commandQueue.clear()
        spineObject.setAlpha(0f)
        setCurrentSpeed(walkSpeed)

        // Without a container the method returns before super.onActivate runs.
        val container = container ?: return

        when (startType) {
            // Type 0 enters at the right stage edge; startTile becomes the last tile left of
            // worldX, or 39 if none, then the actor is pushed 100 further right facing direction
            // 1.
            0 -> {
                val stage = landscapeView
                val point = Point(stage.getWidth(), 0f)
                actor.worldZ = routeGraph.getNode(startTiles.last()).getPosition().coords()[1]
                actor.screenX = container.globalToLocal(point, point).x

                var startTile = 39

                for (tile in startTiles) {
                    if (routeGraph.getNode(tile).getPosition().coords()[0] >= actor.worldX) {
                        break
                    }
                    startTile = tile
                }
                actor.worldX += 100f
                setDirection(1)
                reset()

                addCommand(1, startTile)
                addCommand(1006)
            }

            // Mirror of type 0: left stage edge, backward scan with 31 as the default, and a shift
            // of 100 to the left facing direction 2.
            1 -> {
                actor.worldZ = routeGraph.getNode(startTiles.last()).getPosition().coords()[1]
                actor.screenX = container.globalToLocal(Point(0f, 0f)).x

                var startTile = 31

                for (tile in startTiles.reversed()) {
                    if (routeGraph.getNode(tile).getPosition().coords()[0] <= actor.worldX) {
                        break
                    }
                    startTile = tile
                }
                actor.worldX -= 100f
                setDirection(2)
                reset()

                addCommand(1, startTile)
                addCommand(1006)
            }

            else -> throw Exception("Unknown start type: $startType")
        }

        // The commands are queued before the base activation runs.
        super.onActivate()
        reset()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // Converts milliseconds to seconds, shadowing the parameter.
        val dt = dt * 0.001f
        when (state2) {
            1 -> updateStepTimers(2)

            1002 -> {
                updateTrack(0, dt)
                updateStepTimers(2)
            }

            1003 -> {
                updateTrack(0, dt)
                updateStepTimers(2)
            }

            4 -> {
                applyForce(Vector2(0f), 6f, dt)
                updateStepTimers(2)
            }

            1005 -> {
                updateTrack(2, dt)
            }

            1000 -> {
                applyForce(Vector2(0f), 4f, dt)

                val entry = trackEntries[0]
                // When the turn clip is missing or finished, the direction flips and state 3 takes
                // over.
                if (entry == null || entry.isComplete) {
                    setDirection(NumberUtil.flipDirection(direction))
                    reset()
                    setState2(3)
                }
            }

            else -> Unit
        }
    }

    override fun setState2(state: Int, _arg: Int) {
        if (DebugFlags.verbose && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + describeState(state) + ", " + _arg + ")")
        }
        // states below 1000 belong to the base class
        if (state < 1000) {
            super.setState2(state, _arg)
            return
        }

        this.stateRaw = state
        this.stateArg = _arg
        @Suppress("NON_EXHAUSTIVE_WHEN_STATEMENT")
        when (this.state2) {
            1000 -> {
                spineObject.setAlpha(1f)
                switchToWalk()
                playTrackAnimation(0, animationGroup + "/turn", false)
            }

            1002 -> {
                playTrackAnimation(0, animationNames[0], false)
                // Primes the grass timer on track 2 so pinching can start soon after the first
                // step.
                resetStepTimer(2)
            }

            1003 -> playTrackAnimation(0, animationNames[1], false)

            1005 -> playTrackAnimation(2, animationNames[4], false)

            1006 -> {
                setSpeedMultiplier(0.6f)
                if (trackAnimations[0] == "walk/default") {
                    // Applies the 0.6 multiplier to the running walk clip at once instead of
                    // waiting for the next one.
                    trackEntries[0]?.timeScale = speedMultiplier * defaultSpeed
                }
                setState2(3)
            }
        }
    }

    override fun refillCommands() {
        // After 180 of elapsed time the animal leaves; facing direction 1, a turn is pushed
        // straight into the queue first.
        if (elapsedTime > 180f) {
            if (direction == 1) {
                commandQueue.add(Pair(1000, 1))
            }
            addCommand(14, 32)
            addCommand(5)
            return
        }

        // Weights 2:1 give wandering two thirds of the time and grazing one third.
        when (WeightedPicker(arrayOf(Pair(2f, 0), Pair(1f, 1))).pick()) {
            0 -> {
                val startNode = routeGraph.findNearestNode(currentPosition, startTiles.toList())
                var endNode = startNode

                // Redraws until the end tile differs from the nearest start tile; with eight
                // distinct tiles this ends.
                while (endNode == startNode) {
                    endNode = startTiles.random(Random)
                }
                queueRouteNodes(startNode, endNode)
                addCommand(7)
            }

            1 -> {
                (0 until 7).forEach {
                    addCommand(1002)
                    addCommand(4, random.nextInt(2000, 10000))
                    addCommand(1003)
                    addCommand(4, random.nextInt(2000, 10000))
                }
                addCommand(1005)
            }
        }
    }

    override fun describeState(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1002 -> "WALK_STEP1"
            1003 -> "WALK_STEP2"
            1005 -> "WALK_PASTURE_STOP"
            else -> super.describeState(state)
        }
    }

    companion object {
        /**
         * In seconds, used for the tail timer's delays.
         */
        private val stepDelayRange = 8f..12f
    }
}
