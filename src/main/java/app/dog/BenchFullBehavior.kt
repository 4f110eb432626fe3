/*
 * Drives the grandpa actor through a bench session. On activation it either places the actor
 * beside route node 34 or queues the walk there, then sits down. After that it keeps refilling the
 * command queue with bench actions until rain or the time limit queues the get-up sequence.
 * Commands are (state, arg) pairs: states from 2000 up are handled here by playing track-0
 * animations from ANIMS, and lower ones go to GrandpaActor. The constructor variant picks the
 * routine (1 guitar, 2 balalaika, 3 reading, others a weighted mix), and mood values set both the
 * action weights and the playback rate.
 */
package app.dog

import app.spine.ActorModel
import app.debug.DebugFlags
import app.debug.Log
import rs.lib.mp.pixi.Point
import app.random.WeightedPicker as WeightedChooser

class BenchFullBehavior(
    context: AnimalBehavior,
    actorModel: ActorModel,
    private val variant: Int,
    private val mood: WoodcutterMood,
    location: Int = 0
) : GrandpaActor(Companion, context, actorModel, location) {

    companion object {
        /**
         * Each ACTION command's arg is an index into this array, so reordering entries changes
         * which animation every queued action plays, including the literal indexes used in
         * refillCommands and runActionSteps.
         */
        private val ANIMS = arrayOf(
            "bench/bench_sit",                    // 0  SIT
            "bench/bench_idle_1",                 // 1  IDLE_1
            "bench/bench_idle_2",                 // 2  IDLE_2
            "bench/bench_idle_3",                 // 3  IDLE_3
            "bench/bench_idle_apple",             // 4  EAT_APPLE
            "bench/bench_idle_feed_chicken",      // 5  FEED_CHICKENS
            "bench/bench_sleep_start",            // 6  SLEEP_START
            "bench/bench_sleep_finish",           // 7  SLEEP_FINISH
            "bench/bench_sleep",                  // 8  SLEEP
            "balalayika/balalayka",               // 9  PLAY_BALALAYKA
            "balalayika/balalayka_start",         // 10 PLAY_BALALAYKA_START
            "balalayika/balalayka_finish",        // 11 PLAY_BALALAYKA_FINISH
            "guitar/guitar_start",                // 12 PLAY_GUITAR_START
            "guitar/guitar_finish",               // 13 PLAY_GUITAR_FINISH
            "guitar/guitar",                      // 14 PLAY_GUITAR_LOOP
            "guitar/guitar2",                     // 15 PLAY_GUITAR2_LOOP
            "reading/book_start",                 // 16 READ_START
            "reading/book_finish",               // 17 READ_FINISH
            "reading/book_idle",                  // 18 READ_IDLE
            "reading/reaction_fear",              // 19 READ_FEAR
            "reading/reaction_surprise",          // 20 READ_SURPRISE
            "reading/reaction_thought"            // 21 READ_THOUGHT
        )
        /**
         * Local states start at 2000 so setState2 can pass every lower value to the superclass.
         */
        private const val STATE_SIT = 2000
        private const val STATE_GETUP = 2001
        private const val STATE_ACTION = 2002
        private const val STATE_SCARE = 2003
    }

    private var animScale = 1f
    override val defaultSpeed: Float get() = 0.65f
    /**
     * The weights are evaluated once at construction, so later mood changes do not shift them.
     * With moodScale 1 and fade 0, the idle_3, sleep and reading entries get weight 0, and the
     * total is 3+3+0.4+1+1 = 8.4; the picked value is an ANIMS index passed to runActionSteps.
     */
    private val actionWeights = WeightedChooser(
        arrayOf(
            Pair(3f, 1),
            Pair(3f, 2),
            Pair(1f - mood.getMoodScale(), 3),
            Pair(0.4f, 4),
            Pair(1f - mood.getMoodScale(), 6),
            Pair(1f - mood.getFadeFactor(), 9),
            Pair(1f - mood.getFadeFactor(), 12),
            Pair(1f - mood.getMoodScale(), 16)
        ),
        2
    )

    init {
        setDrawOrder(1)

        // Rain marks the actor seated, so the next refill takes the get-up branch; queued ACTION
        // commands with args in ALLOWED_ACTION_ARGS are dropped and command 9 is appended.
        rainEvent.addListener {
            seated = true
            // ALLOWED_ACTION_ARGS excludes the start and finish indexes 6, 7, 10 to 13, 16 and 17,
            // so a sequence already in the queue still plays its closing animation.
            commandQueue.removeAll { it.first == STATE_ACTION && it.second in ALLOWED_ACTION_ARGS }
            commandQueue.add(Pair(9, 0))
        }
    }

    private var seated = false

    /**
     * Only the sit animation gets a rotation override: "rotation/rotation" when reversed,
     * otherwise null.
     */
    override fun getRotationAnimation(animNameWithDir: String, reversed: Boolean): String? =
        if (animNameWithDir == ANIMS[0]) {
            if (reversed) "rotation/rotation" else null
        } else super.getRotationAnimation(animNameWithDir, reversed)

    /**
     * All bench animations play at animScale, which onUpdate recomputes on every update.
     */
    override fun getTrackScale(trackIndex: Int, animationName: String): Float =
        if (animationName in ANIMS) animScale else super.getTrackScale(trackIndex, animationName)

    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.info("===${displayObject.name}.setState(${describeState(state)}, $arg)")
        }
        if (state < STATE_SIT) {
            super.setState2(state, arg)
            return
        }
        setStateRaw(state)
        setStateArg(arg)
        // SIT and GETUP both play the sit animation, ACTION uses its arg as an ANIMS index, and
        // SCARE always plays the fear reaction.
        when (state) {
            STATE_SIT -> playTrackAnimation(0, ANIMS[state - STATE_SIT], false)
            STATE_GETUP -> playTrackAnimation(0, ANIMS[0], false, false, true)
            STATE_ACTION -> playTrackAnimation(0, ANIMS[stateArg], false)
            STATE_SCARE -> playTrackAnimation(0, ANIMS[19], false)
        }
    }

    /**
     * Re-entering the sit animation blends for 0.1, and switching to the apple animation cuts over
     * with no blend.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == next && cur == ANIMS[0]) {
            return .1f
        }
        if (next == ANIMS[4]) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun onActivate() {
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1002, 0))
        // -30 times nextFloat truncates toward zero to 0..-29, so benchX lies in -49..-20; for
        // example, nextFloat 0.5 gives -15 - 20 = -35.
        val benchX = (-30 * random.nextFloat()).toInt() - 20
        // Odd variants, 1 and 3 included, are placed directly at node 34 shifted by benchX along
        // x. Even variants instead queue 1007, an optional 1009, 12 with benchX and 11 with node
        // 34.
        if ((getVariant() and 1) != 0) {
            val sitPos = routeGraph.getNode(34).position
            displayObject.setWorldX(sitPos.toArray()[0] + benchX)
            displayObject.setWorldZ(sitPos.toArray()[1])
        } else {
            commandQueue.add(Pair(1007, 0))
            if (mood.isTimeForFirewood()) {
                commandQueue.add(Pair(1009, 0))
            }
            commandQueue.add(Pair(12, benchX))
            commandQueue.add(Pair(11, 34))
        }
        commandQueue.add(Pair(STATE_SIT, 0))
        // Reading opens with READ_START here, so refillCommands for variant 3 only adds idles and
        // reactions.
        if (variant == 3) {
            addCommand(STATE_ACTION, 16) // READ_START
        }
        super.onActivate()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // With defaultSpeed 0.65, fade 0 gives 1/0.65 ≈ 1.54 and fade 1 gives 0.75/0.65 ≈ 1.15.
        animScale = (1f + (-.25f) * mood.getFadeFactor()) / defaultSpeed
        val deltaSec = dt / 1000f
        when (state) {
            in STATE_SIT..STATE_ACTION -> advanceTrack(0, deltaSec)
            STATE_SCARE -> {
                val entry = trackEntries[0]
                // Once the fear reaction passes 121/30 (about 4.03) of track time, every update
                // calls applyInRect on the flock with 100 around the actor's position. That
                // position is first converted from the parent's coordinates to global ones.
                if (entry != null && entry.trackTime >= 121 / 30f) {
                    val screenPoint = Point(displayObject.screenX, displayObject.screenY)
                    displayObject.parent?.localToGlobal(screenPoint, screenPoint)
                    villageView?.chickenFlock?.applyInRect(screenPoint, 100f)
                }
                advanceTrack(0, deltaSec)
            }
        }
    }

    override fun refillCommands() {
        // Actions continue while the actor is not seated and elapsedTime is at most BENCH_TIME;
        // once it exceeds 180 or rain sets seated, the get-up sequence is queued instead.
        if (!seated && !(elapsedTime > BENCH_TIME)) {
            when (variant) {
                1 -> runActionSteps(12)
                2 -> runActionSteps(9)
                3 -> {
                    addCommand(STATE_ACTION, 18) // READ_IDLE
                    // nextInt(16) gives a scare on 0 (1 in 16), surprise on 1 or 2, thought on 3
                    // or 4, and no reaction 11 times in 16.
                    when (random.nextInt(16)) {
                        0 -> addCmd(STATE_SCARE)
                        1, 2 -> addCommand(STATE_ACTION, 20)
                        3, 4 -> addCommand(STATE_ACTION, 21)
                    }
                }
                else -> runActionSteps(actionWeights.pick())
            }
        } else {
            // A reader closes the book before getting up; GETUP, 14 with 2, 1013, 1006 and 5 then
            // follow in that order.
            if (variant == 3) {
                addCommand(STATE_ACTION, 17) // READ_FINISH
            }
            commandQueue.add(Pair(STATE_GETUP, 0))
            commandQueue.add(Pair(14, 2))
            addCmd(1013)
            commandQueue.add(Pair(1006, 0))
            commandQueue.add(Pair(5, 0))
        }
    }

    /**
     * Expands one picked ANIMS index into a queued sequence of start, a random number of loops,
     * then finish. Loops run over 0..n inclusive, so they repeat n+1 times.
     */
    private fun runActionSteps(stepArg: Int) {
        when (stepArg) {
            6 -> {
                commandQueue.add(Pair(STATE_ACTION, stepArg))
                val loopCount = random.nextInt(5, 10)
                // nextInt(5, 10) yields 5..9, so the sleep loop is queued 6 to 10 times between
                // the start at index 6 and the finish at index 7.
                for (i in 0..loopCount) { commandQueue.add(Pair(STATE_ACTION, stepArg + 2)) }
                commandQueue.add(Pair(STATE_ACTION, stepArg + 1))
            }
            9 -> {
                // Balalaika is laid out differently: start is stepArg+1 and finish is stepArg+2,
                // with 3 to 5 loops of index 9 between them.
                commandQueue.add(Pair(STATE_ACTION, stepArg + 1))
                val loopCount = random.nextInt(2, 5)
                for (i in 0..loopCount) { commandQueue.add(Pair(STATE_ACTION, stepArg)) }
                commandQueue.add(Pair(STATE_ACTION, stepArg + 2))
            }
            12 -> {
                commandQueue.add(Pair(STATE_ACTION, stepArg))
                // A select of 2 or 3 chooses guitar loop 14 or 15, which repeats 3 to 5 times
                // between start 12 and finish 13.
                val select = random.nextInt(2, 4)
                val count = random.nextInt(2, 5)
                for (i in 0..count) { commandQueue.add(Pair(STATE_ACTION, stepArg + select)) }
                commandQueue.add(Pair(STATE_ACTION, stepArg + 1))
            }
            16 -> {
                addCommand(STATE_ACTION, stepArg)
                val loopCount = random.nextInt(7, 10)
                // Queues 8 to 10 read idles, each followed by the same random reaction roll used
                // in refillCommands.
                for (i in 0..loopCount) {
                    addCommand(STATE_ACTION, stepArg + 2) // READ_IDLE
                    when (random.nextInt(16)) {
                        0 -> addCmd(STATE_SCARE)
                        1, 2 -> addCommand(STATE_ACTION, 20)
                        3, 4 -> addCommand(STATE_ACTION, 21)
                    }
                }
                addCommand(STATE_ACTION, stepArg + 1) // READ_FINISH
            }
            else -> commandQueue.add(Pair(STATE_ACTION, stepArg))
        }
    }

    override fun describeState(state: Int): String = when (state) {
        STATE_SIT -> "SIT"
        STATE_GETUP -> "GETUP"
        STATE_ACTION -> "ACTION"
        STATE_SCARE -> "SCARE"
        else -> super.describeState(state)
    }
}

/**
 * Fourteen ACTION args the rain handler may drop: sit, the idles, apple and chickens (0 to 5), the
 * sleep, balalaika, guitar and read loops, and the fear, surprise and thought reactions.
 */
private val ALLOWED_ACTION_ARGS = buildList(14) { for (i in 0..5) add(i); add(8); add(9); add(14); add(15); add(18); add(19); add(20); add(21) }
/**
 * Limit compared with elapsedTime in refillCommands.
 */
private const val BENCH_TIME = 180f
