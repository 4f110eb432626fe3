/*
 * Runs a shorter bench session for the grandpa actor: it always walks to route node 34, sits, and
 * starts by feeding the chickens. It then queues random idles or feeding until rain or BENCH_TIME
 * ends the session with the get-up sequence. States from 2000 up play track-0 animations from
 * ANIMS, and lower states go to GrandpaActor. actionPending links setState and onUpdate so each
 * feeding animation summons the flock only once.
 */
package app.dog

import app.spine.ActorModel
import app.debug.DebugFlags
import app.debug.Log
import app.random.WeightedPicker

class BenchSitBehavior(
    context: AnimalBehavior,
    actorModel: ActorModel,
    private val mood: WoodcutterMood,
    location: Int = 0
) : GrandpaActor(Companion, context, actorModel, location) {

    companion object {
        private val ANIMS = arrayOf(
            "bench/bench_sit",
            "bench/bench_idle_1",
            "bench/bench_idle_2",
            "bench/bench_idle_feed_chicken"
        )
        /**
         * These constants are ANIMS indexes used as ACTION args.
         */
        private const val ANIM_IDLE_1 = 1
        private const val ANIM_IDLE_2 = 2
        private const val ANIM_FEED_CHICKENS = 3
        private const val STATE_SIT = 2000
        private const val STATE_GETUP = 2001
        private const val STATE_ACTION = 2002
    }

    /**
     * Computed once from the inherited defaultSpeed at construction and never updated afterwards.
     */
    private var animScale = 1f / defaultSpeed
    private var seated = false
    /**
     * Set again by every ACTION state and cleared once the chickens are sent, limiting
     * sendChickensTo to one call per feeding animation.
     */
    private var actionPending = true

    /**
     * Weights of 1:1:2 make feeding the chickens half of all picks.
     */
    private val idleChooser = WeightedPicker(
        arrayOf(
            Pair(1f, ANIM_IDLE_1),
            Pair(1f, ANIM_IDLE_2),
            Pair(2f, ANIM_FEED_CHICKENS)
        )
    )

    init {
        setDrawOrder(1)
        // Rain marks the actor seated so the next refill gets up; queued actions are not removed,
        // so command 9 is appended behind them.
        rainEvent.addListener {
            seated = true
            commandQueue.add(Pair(9, 0))
        }
    }

    override fun getRotationAnimation(animNameWithDir: String, reversed: Boolean): String? =
        if (animNameWithDir == ANIMS[0]) {
            if (reversed) "rotation/rotation" else null
        } else super.getRotationAnimation(animNameWithDir, reversed)

    override fun getTrackScale(trackIndex: Int, animationName: String): Float =
        if (animationName in ANIMS) animScale else super.getTrackScale(trackIndex, animationName)

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.info("===${displayObject.name}.setState(${describeState(state)}, $arg)")
        }
        if (state < STATE_SIT) {
            super.setState(state, arg)
            return
        }
        setStateRaw(state)
        setStateArg(arg)
        when (state) {
            STATE_SIT -> playTrackAnimation(0, ANIMS[state - STATE_SIT], false)
            STATE_GETUP -> playTrackAnimation(0, ANIMS[0], false, false, true)
            STATE_ACTION -> {
                actionPending = true
                playTrackAnimation(0, ANIMS[stateArg], false)
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float =
        if (cur == next && cur == ANIMS[0]) .1f else super.getMixDuration(cur, next)

    override fun onActivate() {
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1002, 0))
        commandQueue.add(Pair(1007, 0))
        if (mood.isTimeForFirewood()) commandQueue.add(Pair(1009, 0))
        // benchX is -49..-20 (-30 × nextFloat truncated, minus 20) and is sent with command 12
        // before command 11 targets node 34.
        val benchX = (-30 * random.nextFloat()).toInt() - 20
        commandQueue.add(Pair(12, benchX))
        commandQueue.add(Pair(11, 34))
        commandQueue.add(Pair(STATE_SIT, 0))
        // The first action after sitting is always feeding.
        commandQueue.add(Pair(STATE_ACTION, ANIM_FEED_CHICKENS))
        super.onActivate()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val deltaSec = dt * 0.001f
        when (state) {
            in STATE_SIT..STATE_ACTION -> {
                val entry = trackEntries[0]
                // Call the chickens once, halfway through the feeding animation
                if (stateArg == ANIM_FEED_CHICKENS && actionPending && entry != null &&
                    entry.trackTime / entry.trackDuration > .5f) {
                    // This is the same node 34 that the actor walked to in onActivate.
                    villageView?.chickenFlock?.sendChickensTo(34)
                    actionPending = false
                }
                advanceTrack(0, deltaSec)
            }
        }
    }

    override fun refillCommands() {
        // Gets up once rain has set seated or elapsedTime exceeds 120. Otherwise it queues a
        // single picked action, so the queue is refilled one action at a time.
        if (seated || elapsedTime > BENCH_TIME) {
            commandQueue.add(Pair(STATE_GETUP, 0))
            commandQueue.add(Pair(14, 2))
            addCmd(1013)
            commandQueue.add(Pair(1006, 0))
            commandQueue.add(Pair(5, 0))
        } else {
            commandQueue.add(Pair(STATE_ACTION, idleChooser.pick()))
        }
    }

    override fun describeState(state: Int): String = when (state) {
        STATE_SIT -> "SIT"
        STATE_GETUP -> "GETUP"
        STATE_ACTION -> "ACTION"
        else -> super.describeState(state)
    }
}

/**
 * Bench limit for this behavior, shorter than the 180 used by BenchFullBehavior.
 */
private const val BENCH_TIME = 120f
