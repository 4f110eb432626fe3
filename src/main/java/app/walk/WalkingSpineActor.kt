/*
 * Moves a Spine-skeleton actor between route-graph nodes through a state machine driven by a queue
 * of (state code, argument) commands. Entering STATE_THINKING pops the next command, calling
 * refillCommands when the queue is empty, and applyStateChange starts it; setter codes such as
 * offsets, gait modes and the turn lock return straight to THINKING, so several can run in one
 * call. Each frame, onUpdate advances the lasting states: moves push a force toward the current
 * node through integrateMovement, which steps the position in image space via the projector, while
 * idle and delay count stateTimer down. Clips are played per track through playTrack, which
 * records each track's requested name and entry so a repeated request reuses a running clip, and
 * bridging clips come from getTransitionAnimation. onUpdate also attaches pending child skeletons,
 * syncs paired track times and fires rainEvent once rain has lasted ten seconds.
 */
package app.walk

import app.spine.ActorModel
import app.spine.ActorBuilder as SpineBodyController
import app.time.Clock
import app.math.Vector3 as PositionHolder
import app.math.Vector2
import kotlin.math.sign
import kotlin.random.Random
import landscape.SpineStateHost
import app.debug.DebugFlags
import core.Feedback
import app.debug.Log
import app.util.NumberUtil
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.model.weather.MomentWeather

/**
 * Subclasses supply refillCommands, the only source of new work when the queue runs dry. The
 * model's content must be a SpineObject, because the spineObject field casts it at construction.
 */
abstract class WalkingSpineActor(id: Any, skeletonCreature: ActorModel) :
    ActorScript(skeletonCreature) {

    companion object {
        /**
         * State codes double as command codes. MOVE, IDLE, DELAY, START_WALK, STOP_WALK,
         * MOVE_RANDOM_OFFSET and MOVE_OFFSET last over frames, and END finishes the script.
         * SET_MODE_WALK, SET_MODE_RUN, SET_X_OFFSET, SET_Z_OFFSET, ROUTE_TO_NODE,
         * ROUTE_TO_NODE_OFFSET and SET_DISABLE_TURNS act at once and return to THINKING.
         */
        const val STATE_MOVE = 1
        const val STATE_IDLE = 2
        const val STATE_THINKING = 3
        const val STATE_DELAY = 4
        const val STATE_END = 5
        const val STATE_START_WALK = 6
        const val STATE_STOP_WALK = 7
        const val STATE_SET_MODE_WALK = 8
        const val STATE_SET_MODE_RUN = 9
        const val STATE_MOVE_RANDOM_OFFSET = 10
        const val STATE_MOVE_OFFSET = 11
        const val STATE_SET_X_OFFSET = 12
        const val STATE_SET_Z_OFFSET = 13
        const val STATE_ROUTE_TO_NODE = 14
        const val STATE_ROUTE_TO_NODE_OFFSET = 15
        const val STATE_SET_DISABLE_TURNS = 16

        /**
         * MAX_TRACKS sizes trackEntries and trackAnimations, so track numbers passed to playTrack
         * or stopAnimation must lie in 0 until 4. TRACK_IDLE is the main body track: the idle,
         * walk, turn, start and stop clips all play on it.
         */
        const val MAX_TRACKS = 4
        const val TRACK_IDLE = 0
    }

    /**
     * Settings for gluing another actor's skeleton onto a slot of this one. obj stays null until
     * attachPendingSkeletons finds that actor with a loaded texture, and then holds its
     * SpineObject so the attach is not repeated.
     */
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    val actorId = id
    protected val landscapeView: SpineStateHost = skeletonCreature.landscapeView
    protected val spineObject = actor.content as SpineObject
    /**
     * Read once here for the init block. onUpdate queries the weather through landscapeView each
     * frame instead.
     */
    private val weather: MomentWeather = landscapeView.context.weather
    /**
     * This is an unchecked cast that throws when the landscape is some other type, whereas
     * villageView yields null in that case.
     */
    val landscape get() = landscapeView.landscape as LandscapeController
    val villageView: VillageLifePart? get() = (landscapeView.landscape as? LandscapeController)?.life
    /**
     * Null when there is no village part or it is disposed, in which case attachPendingSkeletons
     * skips every pending attachment.
     */
    protected val container get() = villageView?.let { part -> if (!part.isDisposed) part.container else null }

    /**
     * Keyed by the name of the child actor whose skeleton gets attached.
     */
    protected val attachments = HashMap<String, Attachment>()

    protected open val defaultSpeed: Float = 1f

    /**
     * Built on first use. The seed adds hashCode() to the clock, so actors created in the same
     * millisecond still seed differently when their hash codes differ.
     */
    protected val random: Random by lazy {
        Random(Feedback.currentTimeMillis() + hashCode())
    }

    /**
     * Starts as THINKING, and onActivate enters THINKING again to pop the first command.
     */
    var state = STATE_THINKING
        protected set
    protected var stateArg = 0

    /**
     * FIFO of (state code, argument). addCmd appends, addRouteToNode can prepend with prioritize,
     * and advanceCommand takes from the front.
     */
    protected val commandQueue = ArrayList<Pair<Int, Int>>()
    /**
     * Set by advanceCommand before the command runs. The move branch of onUpdate reads
     * currentCmd.second as its target node, so move states are meant to arrive as queued commands.
     */
    protected lateinit var currentCmd: Pair<Int, Int>

    /**
     * Supplies findRoute, findNearestEdge and getNode for every move and route computation below.
     */
    protected open val routeGraph = landscape.sceneState
    /**
     * Seconds summed from every onUpdate delta.
     */
    protected var elapsedTime = 0f
        private set
    /**
     * Milliseconds left in IDLE or DELAY. The argument of those states loads it, and onUpdate
     * lowers it by at most 50 per frame.
     */
    protected var stateTimer = 0L

    /**
     * Holds 1 or 2. moveToNode picks 2 when the target lies to the right on screen and 1
     * otherwise. updateDirection turns this value into the actor's facing according to turnMode.
     */
    protected var direction = 1
    /**
     * The walk position at the start of the current move. onUpdate measures progress along the
     * segment from here to the node.
     */
    protected var lastPosition = Vector2(0f)

    /**
     * When set, moveToNode rejects a move that would flip direction. MOVE and MOVE_RANDOM_OFFSET
     * clear it on entry, but MOVE_OFFSET keeps it.
     */
    private var disableTurns = false

    /**
     * Scales walk clips on track 0 (getTrackScale) and walk travel speed (getAnimationSpeed). Run
     * speed ignores it.
     */
    protected var speedMultiplier = 1f

    /**
     * Clip group prefix, "walk" or "run" after switchToWalk or switchToRun. Clip names such as
     * "$action/default" and "$action/stop" are built from it.
     */
    protected open var action = "walk"

    private var randomOffsetRange = 0f

    /**
     * Added to every node position a move aims at. SET_X_OFFSET writes data[0] and SET_Z_OFFSET
     * writes data[1]. MOVE resets it to zero, while MOVE_OFFSET keeps what the setters left.
     */
    protected var moveOffset = Vector2(0f)
        private set

    protected val debugEnabled = false

    // Physics fields
    protected val positionOffset = Vector2(0f)
    /**
     * Both flags are detected in onActivate, from "walk/turn" and from "walk/45" or
     * "walk/from_45".
     */
    private var hasTurnAnim = false
    private var has45Anim = false
    /**
     * World velocity in (x, y, z), with y vertical. Forces and impulses act only on x and z, while
     * gravity acts on y.
     */
    protected var velocity = PositionHolder(0f)
    protected open var currentSpeed = 100f
    /**
     * getAnimationSpeed returns walkSpeed (times speedMultiplier) or runSpeed as the force
     * magnitude, depending on the clip actually playing on track 0.
     */
    protected var walkSpeed = 100f
    protected var runSpeed = 200f
    /**
     * integrateMovement caps the horizontal velocity through limit(turnRate) whenever this exceeds
     * 1.0001, so a value of 1 or less turns the cap off.
     */
    protected var turnRate = 50f
    /**
     * integrateMovement blends minAccel toward maxAccel by the screen direction of motion to size
     * each step.
     */
    protected var minAccel = 49.765625f
    protected var maxAccel = 20f
    /**
     * Drag factor: each step subtracts velocity × damping × 0.9 from the acceleration.
     */
    protected var damping = 2f
    /**
     * Added to the constant 200 gravity term on the next integrateMovement and then cleared, so it
     * acts for one step only.
     */
    private var verticalSpeed = 0f

    // Track management
    val trackEntries = arrayOfNulls<SpineTrackEntry>(MAX_TRACKS)
    val trackAnimations = Array(MAX_TRACKS) { "" }

    /**
     * Each pair's second entry gets the first entry's track time every frame while the first is
     * current on track 0. The list is cleared on every state change.
     */
    protected val trackSyncList = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /**
     * lastRainTime is the last moment it was not raining. wasDry is true while the current rain
     * spell has not yet fired rainEvent.
     */
    private var lastRainTime = 0L
    private var wasDry = false
    val rainEvent = Signal()

    /**
     * True when walking fell back to one "walk_normal"/"walk_flip" or walk-action clip. onUpdate
     * then pushes toward the node without waiting for the facing to match.
     */
    private var walkAnimMode = false
    /**
     * 1 faces opposite to direction, 2 faces direction, and any other value fixes the facing to 2
     * and makes isDirectionMatching always true.
     */
    protected var turnMode = 2

    init {
        // If rain is already falling at construction, wasDry starts false, so that spell never
        // fires rainEvent.
        this.wasDry = !weather.sky.precipitation.isRain()
    }

    // --- State machine ---

    // One virtual under the subclasses' spellings: setState (PastureHorse) reaches setState2
    // (the others), whose base form runs the state machine below.
    protected open fun setState(value: Int, arg: Int = 0) = setState2(value, arg)

    protected open fun setState2(value: Int, arg: Int = 0) = applyStateChange(value, arg)

    /**
     * Goes through the virtual setState, so subclass overrides still see the change.
     */
    protected fun enterState(value: Int, arg: Int = 0) = setState(value, arg)

    protected fun getState2(): Int = state

    /**
     * Writes state without running applyStateChange, so no clip, timer or queue step happens.
     */
    fun setStateRaw(value: Int) {
        state = value
    }

    @JvmName("setStateArgValue")
    protected fun setStateArg(value: Int) {
        stateArg = value
    }

    /**
     * ArrayList.add returns true, so both helpers always report success.
     */
    protected fun addCommand(cmd: Int, param: Int = 0): Boolean = addCmd(cmd, param)

    protected fun queueCommand(cmd: Int): Boolean = addCmd(cmd, 0)

    protected val commands get() = commandQueue

    protected val isDebugEnabled get() = debugEnabled

    protected val displayObject: ActorModel get() = actor

    /**
     * Built fresh from the actor's position on each read.
     */
    protected val currentPosition: Vector2 get() = walkTarget()

    @JvmName("setDirectionValue")
    protected fun setDirection(value: Int) {
        direction = value
    }

    @JvmName("setTurnModeValue")
    protected fun setTurnMode(value: Int) {
        turnMode = value
    }

    @JvmName("setTurnRateValue")
    protected fun setTurnRate(value: Float) {
        turnRate = value
    }

    @JvmName("setMinAccelValue")
    protected fun setMinAccel(value: Float) {
        minAccel = value
    }

    @JvmName("setMaxAccelValue")
    protected fun setMaxAccel(value: Float) {
        maxAccel = value
    }

    @JvmName("setDampingValue")
    protected fun setDamping(value: Float) {
        damping = value
    }

    protected fun stopTrack(tr: Int, mixDuration: Float = 0f) = stopAnimation(tr, mixDuration)

    /**
     * Turns the skeleton to the current direction, under the grandpa scenes' spellings. Each caller
     * has just set a new direction or ended the first half of a turn clip, whose second half is then
     * replayed reversed on the flipped skeleton; the playing tracks are kept (a home-in can still
     * queue behind the transition clip before it).
     */
    protected fun clearTracks() = updateDirection()

    protected fun clearTrack() = updateDirection()

    /** Ends the script at once, before any command runs, when the scene has nothing to do. */
    protected fun completeSetup() = finish()

    protected fun resetTracks() = updateDirection()

    /** Lets the track's animation fade out over the default mix. */
    protected fun fadeOutTrack(tr: Int) = stopAnimation(tr, spineObject.defaultMix)

    /**
     * These four aliases run the same wait: drift along the facing at clip speed, and return to
     * THINKING once the track's entry is missing, complete or nameless, calling onFinish first.
     */
    protected fun playAndWait(track: Int, dtSec: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(track, dtSec, onFinish)

    protected fun holdTrack(track: Int, dtSec: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(track, dtSec, onFinish)

    protected fun updateTrack(track: Int, dtSec: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(track, dtSec, onFinish)

    protected fun advanceTrack(track: Int, dtSec: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(track, dtSec, onFinish)

    /**
     * Returns to THINKING on the first frame condition is true, after that frame's push.
     */
    protected fun waitUntil(dtSec: Float, condition: () -> Boolean) = moveUntil(dtSec, condition)

    /** Re-applies the facing after a teleport or a change of direction. */
    protected fun resetPose() = updateDirection()

    protected fun reset() = updateDirection()

    protected fun stopMovement() = updateDirection()

    protected fun refreshSkeleton() = updateDirection()

    protected fun beginTurn() = switchToWalk()

    protected fun setAnimation(track: Int, name: String) = playAnimation(track, name)

    @JvmName("setVelocityValue")
    protected fun setVelocity(value: PositionHolder) {
        velocity = value
    }

    /**
     * The base timeScale of every clip, before getTrackScale multiplies it.
     */
    protected val animationTimeScale get() = defaultSpeed

    protected val trackProgress
        @JvmName("trackProgressValue") get() = getTrackProgress()

    protected val animationGroup get() = action

    @JvmName("getActionValue")
    protected fun getAction() = action

    @JvmName("getRandomValue")
    protected fun getRandom() = random

    @JvmName("getElapsedTimeValue")
    protected fun getElapsedTime() = elapsedTime

    protected val creature get() = landscapeView

    /**
     * Appends a routed walk to node target at the end of the queue. No animation track is touched.
     */
    protected fun queueTrack(target: Int) = addRouteToNode(target)

    @JvmName("setWalkSpeedValue")
    protected fun setWalkSpeed(value: Float) {
        walkSpeed = value
    }

    @JvmName("setRunSpeedValue")
    protected fun setRunSpeed(value: Float) {
        runSpeed = value
    }

    @JvmName("setCurrentSpeedValue")
    protected fun setCurrentSpeed(value: Float) {
        currentSpeed = value
    }

    @JvmName("setSpeedMultiplierValue")
    protected fun setSpeedMultiplier(value: Float) {
        speedMultiplier = value
    }

    protected fun setMode(value: Int) = setTurnMode(value)

    protected fun setDeceleration(value: Float) = setDamping(value)

    protected fun addSlotAttachment(
        slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float,
        x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, name: String,
    ) = addAttachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, name)

    /**
     * Stores the new state and argument, drops track syncs, then starts the state. Instant codes
     * re-enter THINKING, which pops the next command in a nested call, so one call can run a chain
     * of setters before a lasting state takes over. prev, the state before this call, goes to
     * advanceCommand.
     */
    private fun applyStateChange(value: Int, arg: Int) {
        val prev = state
        this.state = value
        this.stateArg = arg
        trackSyncList.clear()

        when (value) {
            // The DELAY argument is a count of milliseconds.
            STATE_DELAY -> stateTimer = arg.toLong()

            STATE_IDLE -> {
                // Idle and both gait modes restore full alpha, undoing the fade that END applies.
                spineObject.setAlpha(1f)
                stateTimer = arg.toLong()

                // The first candidate the skeleton has wins. With action "run", the order is
                // "run/idle", then "idle/default", then "idle".
                val idleCandidates = listOf(
                    "$action/idle", "idle/default", "idle"
                )
                var found = false
                for (candidate in idleCandidates) {
                    if (!spineObject.state.hasAnimation(candidate)) continue

                    val transition = getTransitionAnimation(
                        trackAnimations[TRACK_IDLE], candidate
                    )

                    // With a bridge, the bridge plays once and the idle loop is queued behind it;
                    // without one, the loop replaces the current clip, or is reused by playTrack
                    // if already looping.
                    if (transition != null && spineObject.state.hasAnimation(transition)) {
                        playAnimation(TRACK_IDLE, transition, false)
                        playAnimation(TRACK_IDLE, candidate, true, true)
                    } else {
                        playAnimation(TRACK_IDLE, candidate, true)
                    }
                    found = true
                    break
                }

                if (!found) {
                    Log.warning("${actor.name}.setState() Can't find animation for idle")
                }
            }

            STATE_MOVE -> {
                disableTurns = false
                moveOffset = Vector2(0f)
                // moveToNode fails only when turns are locked and the target would flip facing;
                // the move is then skipped and the next command runs.
                if (!moveToNode(arg)) setState(STATE_THINKING)
            }

            STATE_MOVE_OFFSET -> {
                if (!moveToNode(arg)) setState(STATE_THINKING)
            }

            STATE_MOVE_RANDOM_OFFSET -> {
                disableTurns = false
                moveOffset = Vector2.random(
                    randomOffsetRange
                )
                if (!moveToNode(arg)) setState(STATE_THINKING)
            }

            STATE_THINKING -> {
                // prev reaches advanceCommand, which hands it to applyCmd.
                advanceCommand(prev)
            }

            STATE_END -> {
                // The actor fades out before finish, and onFinish then hides it.
                spineObject.setAlpha(0f)
                finish()
            }

            STATE_START_WALK -> {
                // Plays once; the START_WALK branch of onUpdate waits for the track to finish
                // before returning to THINKING.
                playAnimation(TRACK_IDLE, "$action/start", false)
            }

            STATE_STOP_WALK -> {
                // With action "walk", the candidates are "walk/stop", "walk/walk_stop", "walk/end"
                // and "walk/walk_finish", tried in that order.
                val prefixes = listOf(
                    "$action/stop",
                    "$action/${action}_stop",
                    "$action/end",
                    "$action/${action}_finish"
                )
                var found = false
                for (prefix in prefixes) {
                    if (!spineObject.state.hasAnimation(prefix)) continue

                    val transition = getTransitionAnimation(
                        trackAnimations[TRACK_IDLE], prefix
                    )

                    if (transition != null && spineObject.state.hasAnimation(transition)) {
                        playAnimation(TRACK_IDLE, transition, false)
                        playAnimation(TRACK_IDLE, prefix, false, true)
                    } else {
                        // Argument 0 queues the stop clip after the current one, and any other
                        // argument cuts straight to it.
                        playAnimation(TRACK_IDLE, prefix, false, arg == 0)
                    }
                    found = true
                    break
                }

                if (!found) {
                    Log.warning("${actor.name}.setState() Can't find animation to stop walking")
                }
            }

            STATE_SET_X_OFFSET -> {
                // Offsets arrive as integers through the argument and persist until MOVE or
                // MOVE_RANDOM_OFFSET overwrite moveOffset.
                moveOffset.data[0] = arg.toFloat()
                setState(STATE_THINKING)
            }

            STATE_SET_Z_OFFSET -> {
                moveOffset.data[1] = arg.toFloat()
                setState(STATE_THINKING)
            }

            STATE_ROUTE_TO_NODE -> {
                // The route goes to the front of the queue, so THINKING starts its first command
                // before anything queued earlier.
                addRouteToNode(arg, STATE_MOVE, true)
                setState(STATE_THINKING)
            }

            STATE_ROUTE_TO_NODE_OFFSET -> {
                addRouteToNode(arg, STATE_MOVE_OFFSET, true)
                setState(STATE_THINKING)
            }

            STATE_SET_DISABLE_TURNS -> {
                // Any nonzero argument locks turns, and 0 unlocks them.
                disableTurns = arg != 0
                setState(STATE_THINKING)
            }

            STATE_SET_MODE_WALK -> {
                spineObject.setAlpha(1f)
                switchToWalk()
                setState(STATE_THINKING)
            }

            STATE_SET_MODE_RUN -> {
                spineObject.setAlpha(1f)
                switchToRun()
                setState(STATE_THINKING)
            }
        }
    }

    override fun onFinish() {
        super.onFinish()
        hideActor()
    }

    /**
     * Used as the last fallback walk clip and as a clip name that counts as walking in
     * getAnimationSpeed.
     */
    protected open fun getWalkAction(): String {
        return action
    }

    /**
     * Maps the clip on the track and the clip wanted next to a bridging clip between turn angles:
     * straight to angled, angled back to straight, or 45 to 90 within one family. Example: cur
     * "walk/45" with next "walk/default" gives "walk/45_to_0". Null means no bridge; callers also
     * check the bridge exists. Every name here is in the walk group.
     */
    protected open fun getTransitionAnimation(
        cur: String,
        next: String
    ): String? {
        val idleAnims = listOf(
            "walk/turn",
            "walk/start",
            "walk/stop",
            "walk/default"
        )

        return when {
            cur in idleAnims -> when (next) {
                "walk/45" -> "walk/0_to_45"
                "walk/90" -> "walk/0_to_90"
                "walk/from_45" -> "walk/0_to_from_45"
                "walk/from_90" -> "walk/0_to_from_90"
                else -> null
            }

            cur == "walk/45" -> when {
                next in idleAnims -> "walk/45_to_0"
                next == "walk/90" -> "walk/45_to_90"
                else -> null
            }

            cur == "walk/90" -> when {
                next in idleAnims -> "walk/90_to_0"
                next == "walk/45" -> "walk/90_to_45"
                else -> null
            }

            cur == "walk/from_45" -> when {
                next in idleAnims -> "walk/from_45_to_0"
                next == "walk/from_90" -> "walk/from_45_to_from_90"
                else -> null
            }

            cur == "walk/from_90" -> when {
                next in idleAnims -> "walk/from_90_to_0"
                next == "walk/from_45" -> "walk/from_90_to_from_45"
                else -> null
            }

            else -> null
        }
    }

    /**
     * Example: with multiplier 1.5, "walk/default" on track 0 plays at defaultSpeed × 1.5, while
     * other tracks and clips stay at defaultSpeed.
     */
    protected open fun getTrackScale(track: Int, animation: String): Float {
        if (animation.startsWith("walk/") && track == 0) {
            return speedMultiplier
        }
        return 1f
    }

    /**
     * Zero means a hard cut unless overridden. playTrack passes the previously requested name and
     * the new, unresolved one.
     */
    protected open fun getMixDuration(cur: String, next: String): Float {
        return 0f
    }

    /**
     * Reads the entry actually current on track 0, not trackAnimations. Turn clips give 0, so the
     * actor stands still while turning; names starting "walk", or the walk action, give walkSpeed
     * × speedMultiplier, e.g. 100 × 1.5 = 150; names starting "run" give runSpeed. Anything else,
     * idle included, gives 0.
     */
    protected open fun getAnimationSpeed(): Float {
        val entry = spineObject.state.getCurrent(TRACK_IDLE) ?: return 0f
        val name = entry.animationName ?: return 0f

        if (!name.contains("/turn")) {
            if (name.startsWith("walk") || name == getWalkAction()) {
                return walkSpeed * speedMultiplier
            }
            if (name.startsWith("run")) {
                return runSpeed
            }
        }
        return 0f
    }

    /**
     * The screen-space vector from src to dst; moveToNode reads only the sign of its x.
     */
    protected fun toImageSpaceFrom(srcWS: Vector2, dstWS: Vector2): Vector2 {
        return toImageSpace(dstWS).sub(toImageSpace(srcWS))
    }

    /**
     * integrateMovement clamps worldY at the negated value, so the base of 0 keeps the ground at
     * worldY 0.
     */
    protected open fun getGroundLevel(pos: Vector2): Float =
        0f

    protected fun switchToRun() {
        action = "run"
        currentSpeed = runSpeed
    }

    protected fun switchToWalk() {
        action = "walk"
        currentSpeed = walkSpeed
    }

    // --- Abstract API ---

    abstract fun refillCommands()

    /**
     * Called when a move reaches its node, before the state returns to THINKING.
     */
    protected open fun onMoveFinished(nodeIndex: Int) {}

    /**
     * Called by updateDirection when the facing actually changed and invoke is true.
     */
    protected open fun onDirectionChanged() {}

    /**
     * The impulse's x goes to velocity x and its y to velocity z, each divided by mass, which
     * therefore must be nonzero.
     */
    protected fun addImpulse(impulse: Vector2, mass: Float) {
        velocity.data[0] += impulse.data[0] / mass
        velocity.data[2] += impulse.data[1] / mass
    }

    /**
     * Appends a MOVE for each route node after route[0], the entry node, and returns the full
     * route size. Example: route [3, 7, 9] queues MOVE 7 and MOVE 9, then returns 3.
     */
    protected fun queueRouteNodes(from: Int, to: Int): Int {
        val route = routeGraph.findRoute(from, to)
        for (i in 1 until route.size) {
            addCmd(STATE_MOVE, route[i])
        }

        run {
            if (DebugFlags.enabled && debugEnabled) {
                Log.debug("===${actor.name}.addRouteToNode($from,$to) size:${route.size}")
                for (i in 1 until route.size) {
                    Log.debug("===    $i) ${route[i]}")
                }
            }
        }

        return route.size
    }

    /**
     * Picks an entry node on the graph edge nearest the actor, routes from it to target, then
     * queues MOVE for the inner nodes, the two offset setters, and stateCmd for the last node.
     * Returns 0 with nothing queued when no edge is found. With an empty route but a destination
     * more than 10 units away, it queues a direct move yet still returns 0.
     */
    protected fun addRouteToNode(
        target: Int,
        stateCmd: Int = STATE_MOVE,
        prioritize: Boolean = false,
    ): Int {
        // Only MOVE_OFFSET carries the current moveOffset forward. For other commands, the queued
        // setters write zeros.
        val offset = when (stateCmd) {
            STATE_MOVE_OFFSET -> moveOffset
            else -> Vector2(0f)
        }

        // Find nearest edge endpoints for current position
        val edgePair = routeGraph.findNearestEdge(walkTarget())
            ?: return 0

        // fromPos holds the target node's position plus offset, and offset2 points from there to
        // the actor.
        val fromPos = routeGraph.getNode(target).position.add(offset)
        val offset2 = walkTarget().sub(fromPos)

        val distA = walkTarget().sub(
            routeGraph.getNode(edgePair.start).position
        )
        // Both dot products project an endpoint-to-actor vector onto that direction. Equal signs
        // put both endpoints on the same side of the actor along it.
        val signedDistA = distA.dot(offset2)
        val signedDistB = walkTarget().sub(
            routeGraph.getNode(edgePair.end).position
        ).dot(offset2)

        // Compared with squared lengths, so 100 means within 10 units: an actor at (3,0) with the
        // start node at (0,0) gives 9 ≤ 100, and start is chosen.
        val nearDistance = 100f
        val distToA = walkTarget().sub(
            routeGraph.getNode(edgePair.start).position
        ).lengthSquared()
        val distToB = walkTarget().sub(
            routeGraph.getNode(edgePair.end).position
        ).lengthSquared()

        // Use direction-based or distance-based entry node selection
        val startNode: Int
        // The order of checks: near start, near end, endpoint nearer the destination when both
        // dots share a sign, else start when its dot is positive and end otherwise.
        if (distToA <= nearDistance) {
            startNode = edgePair.start
        } else if (distToB <= nearDistance) {
            startNode = edgePair.end
        } else if (sign(signedDistA) == sign(signedDistB)) {
            // both on same side — pick the endpoint nearer to the target
            val dA = fromPos.sub(
                routeGraph.getNode(edgePair.start).position
            )
            val dB = fromPos.sub(
                routeGraph.getNode(edgePair.end).position
            )
            startNode = if (dA.lengthSquared() < dB.lengthSquared()) edgePair.start else edgePair.end
        } else {
            // opposite sides — pick by the sign of the first endpoint
            val fromTs = if (signedDistA > 0) {
                edgePair.start
            } else {
                edgePair.end
            }
            startNode = fromTs
        }

        val route = routeGraph.findRoute(startNode, target)

        val commands = ArrayList<Pair<Int, Int>>()

        if (route.isNotEmpty()) {
            val firstEnd = walkTarget().sub(
                routeGraph.getNode(route[0]).position
            )
            // Skips route[0] when the actor stands within 10 units of it. Example: route [4, 6, 8]
            // with the actor 2 units from node 4 gives MOVE 6, SET_X, SET_Z, then stateCmd 8. The
            // last node always goes to stateCmd.
            val startIdx = if (firstEnd.length() > 10f) 0 else 1
            for (i in startIdx until route.size - 1) {
                commands.add(Pair(STATE_MOVE, route[i]))
            }
            // toInt truncates the offset toward zero. Inner MOVEs run before these setters and
            // reset moveOffset, so only the final command sees the offset.
            commands.add(
                Pair(
                    STATE_SET_X_OFFSET,
                    offset.data[0].toInt()
                )
            )
            commands.add(
                Pair(
                    STATE_SET_Z_OFFSET,
                    offset.data[1].toInt()
                )
            )
            commands.add(
                Pair(
                    stateCmd,
                    route.last()
                )
            )

            if (DebugFlags.enabled && debugEnabled) {
                Log.debug("===${actor.name}.addRouteToNode($startNode->$target) size:${route.size}")
                for (i in startIdx until route.size) {
                    Log.debug("===    $i) ${route[i]}")
                }
            }

        } else if (offset2.length() > 10f) {
            commands.add(
                Pair(
                    STATE_SET_X_OFFSET,
                    offset.data[0].toInt()
                )
            )
            commands.add(
                Pair(
                    STATE_SET_Z_OFFSET,
                    offset.data[1].toInt()
                )
            )
            commands.add(Pair(stateCmd, target))

            if (DebugFlags.enabled && debugEnabled) {
                Log.debug("===${actor.name}.addRouteToNode($target) size:${route.size}")
                Log.debug("===    0) $target")
            }

        }

        // addAll(0, …) keeps the commands in route order ahead of the existing queue.
        if (prioritize) {
            commandQueue.addAll(0, commands)
        } else {
            commandQueue.addAll(commands)
        }

        return route.size
    }

    // One virtual under both spellings: playAnimation reaches playTrackAnimation (which the
    // subclasses override), whose base form plays the track.
    protected open fun playAnimation(
        tr: Int,
        animation: String,
        loop: Boolean = true,
        queue: Boolean = false,
        reversed: Boolean = false,
    ): SpineTrackEntry? = playTrackAnimation(tr, animation, loop, queue, reversed)

    protected open fun playTrackAnimation(
        tr: Int,
        animation: String,
        loop: Boolean = true,
        queue: Boolean = false,
        reversed: Boolean = false,
    ): SpineTrackEntry? = playTrack(tr, animation, loop, queue, reversed)

    /**
     * Resolves both names and reuses the current entry when the same clip is asked for without
     * queueing and is still running or looping, so per-frame repeat requests do not restart it.
     * Otherwise starts the clip, sets mix and time scale, and records the requested name and
     * entry. Logs and returns null when the clip is missing.
     */
    private fun playTrack(
        tr: Int,
        animation: String,
        loop: Boolean,
        queue: Boolean,
        reversed: Boolean,
    ): SpineTrackEntry? {
        val resolved = resolveAnimationName(animation)
        val currentResolved = resolveAnimationName(trackAnimations[tr])

        if (resolved == currentResolved && !queue) {
            val isRunning = trackEntries[tr]?.let { !it.isComplete } ?: false
            if (isRunning || loop) {
                return trackEntries[tr]
            }
        }

        val entry = when {
            // A layered track with nothing recorded is first set to an empty animation, and the
            // clip is added behind it, so it blends in from nothing.
            tr > 0 && trackAnimations[tr] == "" -> {
                spineObject.state.setEmptyAnimation(tr, 0f)
                spineObject.state.addAnimation(tr, resolved, loop, 0f)
            }

            else -> spineObject.setAnimation(tr, resolved, loop, queue)
        }

        // On failure the record is cleared, so the next request starts afresh rather than matching
        // a dead entry.
        if (entry.isNull) {
            trackAnimations[tr] = ""
            trackEntries[tr] = null
            var message =
                "===${actor.name}: No such animation \"$resolved\" track:$tr"
            if (spineObject.state.isNull) {
                message += " (state.isNull=true)"
            }
            Log.warning(message)
            return null
        }

        // The mix is computed from the name recorded before this call, since the record is
        // overwritten only at the end.
        val mix = getMixDuration(
            trackAnimations[tr], animation
        )
        val speed = defaultSpeed * getTrackScale(tr, animation)

        entry.setMixDuration(mix)
        entry.setTimeScale(speed)
        if (reversed) {
            entry.setReverse(true)
            spineObject.update(0f)
        }
        spineObject.update(0f)

        run {
            if (DebugFlags.enabled && debugEnabled) {
                val dur = entry.getTrackDuration()
                var msg =
                    "===  ${actor.name}: tr$tr: \"$currentResolved\" > \"$resolved\" mix=$mix loop=$loop dur=$dur"
                if (speed != 1f) msg += " speed=$speed"
                if (queue) msg += " queue"
                if (reversed) msg += " reverse"
                Log.debug(msg)

                if (animation == trackAnimations[tr]) {
                    val previous = trackEntries[tr]
                    Log.debug(
                        "===  ${actor.name}: condition to reuse: ${!queue} && (${previous != null && !previous.isComplete} || ${loop})"
                    )
                }
            }
        }

        // Stores the requested name, not the resolved one, so the reuse check resolves both sides
        // again next time.
        trackAnimations[tr] = animation
        trackEntries[tr] = entry
        return entry
    }

    /**
     * Picks the walk clip from the screen-space step delta. Forward means normalized y above -0.1;
     * the angle is converted to degrees by 57.29578. Under 10 degrees gives "$action/default",
     * under 60 gives the 45 clip, and beyond that the 90 clip, using the from_ variants when not
     * forward. Example: forward at 30 degrees gives "$action/45". Missing clips fall back to
     * default, then "walk_normal"/"walk_flip", then the walk action.
     */
    private fun playWalkAnimation(delta: Vector2) {
        val defaultAnim = "$action/default"
        var fallbackAnim: String

        if (has45Anim) {
            val normalized = delta.normalized()
            val isForward = normalized.data[1] > -0.1f
            val angleDeg = normalized.angle() * 57.29578f

            fallbackAnim = when {
                isForward -> when {
                    angleDeg < 10f -> defaultAnim
                    angleDeg < 60f -> "$action/45"
                    else -> "$action/90"
                }

                else -> when {
                    angleDeg < 10f -> defaultAnim
                    angleDeg < 60f -> "$action/from_45"
                    else -> "$action/from_90"
                }
            }

            if (!spineObject.state.hasAnimation(fallbackAnim)) {
                Log.warning("=== ${actor.name}: can't find : \"$fallbackAnim\". Animation can look weird")
                fallbackAnim = defaultAnim
            }
        } else {
            fallbackAnim = defaultAnim
        }

        if (spineObject.state.hasAnimation(fallbackAnim)) {
            val transition = getTransitionAnimation(
                trackAnimations[TRACK_IDLE], fallbackAnim
            )
            if (transition != null && spineObject.state.hasAnimation(transition)) {
                playAnimation(TRACK_IDLE, transition, false)
                playAnimation(TRACK_IDLE, fallbackAnim, queue = true)
            } else {
                playAnimation(TRACK_IDLE, fallbackAnim)
            }
            // The facing follows the newly chosen clip, and walkAnimMode is cleared, so onUpdate
            // waits for the facing to match before heading to the node.
            updateDirection()
            walkAnimMode = false
            return
        }

        // Fallback: try walk_normal / walk_flip
        val modeAnim = if (direction == 1) {
            "walk_normal"
        } else {
            "walk_flip"
        }
        if (spineObject.state.hasAnimation(modeAnim)) {
            playAnimation(TRACK_IDLE, modeAnim)
            walkAnimMode = true
            return
        }

        // Fallback: try current walk action animation
        val walkAction = getWalkAction()
        if (spineObject.state.hasAnimation(walkAction)) {
            playAnimation(TRACK_IDLE, walkAction)
            updateDirection()
            walkAnimMode = true
            return
        }

        Log.warning("${actor.name}.setState() Can't find animation for walk (moveMode=$action)")
    }

    /**
     * Records the start point, aims at the node plus moveOffset, and sets direction from the
     * screen x of the step, e.g. d.x = -12 gives 1. On a direction change with a turn clip
     * present, the turn plays once and the walk clip follows later. Returns false only for a
     * locked turn.
     */
    protected open fun moveToNode(node: Int): Boolean {
        spineObject.setAlpha(1f)
        lastPosition = walkTarget()
        val target = routeGraph.getNode(node).position.add(moveOffset)
        val d = toImageSpaceFrom(lastPosition, target)
        val newDirection = if (d.data[0] > 0f) 2 else 1
        val turning = newDirection != direction

        if (disableTurns && turning) {
            return false
        }

        if (hasTurnAnim && turning) {
            direction = newDirection
            val turnAnim = "$action/turn"
            val transition = getTransitionAnimation(trackAnimations[TRACK_IDLE], turnAnim)
            if (!spineObject.state.hasAnimation(turnAnim)) {
                // Without the "$action/turn" clip, the walk clip starts at once.
                playWalkAnimation(d)
                return true
            }
            val entry = if (transition != null && spineObject.state.hasAnimation(transition)) {
                playAnimation(TRACK_IDLE, transition, false)
                playAnimation(TRACK_IDLE, turnAnim, false, true)
            } else {
                playAnimation(TRACK_IDLE, turnAnim, false)
            }
            // switch to the walk animation on track event 3 of the turn animation
            entry?.setListener(landscapeView.threadController) { _, type, _, _ ->
                if (type == 3) playWalkAnimation(d)
            }
        } else {
            direction = newDirection
            playWalkAnimation(d)
        }
        return true
    }

    override fun onActivate() {
        super.onActivate()
        // onPrepare runs before the skeleton is reset and the clip flags are detected.
        onPrepare()
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0f)
        spineObject.skeleton.setToSetupPose()
        actor.vx = 0f
        actor.setVisible(true)
        actor.isZOrderUpdateEnabled = true
        // Applies the facing without firing onDirectionChanged.
        updateDirection(false)
        // Detected before entering THINKING, because the first command's moveToNode reads these
        // flags.
        hasTurnAnim = spineObject.state.hasAnimation("walk/turn")
        has45Anim = spineObject.state.hasAnimation(
            "walk/45"
        ) || spineObject.state.hasAnimation("walk/from_45")
        setState(STATE_THINKING)
    }

    open fun onPrepare() {}

    /**
     * Each frame, in order: attach pending skeletons, advance the time, run the current state,
     * sync paired tracks, then update rain tracking.
     */
    override fun onUpdate(dt: Long) {
        attachPendingSkeletons()
        val dtSec = dt.toFloat() / 1000f
        elapsedTime += dtSec

        when (state) {
            STATE_MOVE, STATE_MOVE_OFFSET, STATE_MOVE_RANDOM_OFFSET -> {
                val wp = walkTarget()
                val node =
                    routeGraph.getNode(currentCmd.second).position
                    .add(moveOffset)
                val localMove = node.sub(lastPosition)

                // progress along the segment from the start position to the node
                val t = localMove.dot(wp.sub(lastPosition)) / localMove.dot(localMove)
                // Segments shorter than about 0.001 count as finished whatever t came out as.
                if (t >= 1f || localMove.lengthSquared() < 0.000001f) {
                    onMoveFinished(currentCmd.second)
                    setState(STATE_THINKING)
                } else if (isDirectionMatching() || walkAnimMode) {
                    applyForce(
                        node.sub(wp).normalized()
                            .mul(getAnimationSpeed()), damping, dtSec
                    )
                } else {
                    // need to turn
                    val turnSign = sign(node.data[0] - wp.data[0])
                    applyForce(
                        Vector2(
                            -turnSign * getAnimationSpeed(), 0f
                        ), damping, dtSec
                    )
                }
            }

            STATE_IDLE -> {
                // Zero force lets drag slow any leftover motion and gravity settle the actor.
                integrateMovement(PositionHolder(0f), damping, dtSec)
                // Capping the decrement at 50 ms keeps a stalled frame from eating the timer:
                // after a 500 ms hitch, a 2000 ms idle loses only 50.
                stateTimer -= minOf(50L, dt)
                if (stateTimer <= 0L) setState(STATE_THINKING)
            }

            STATE_START_WALK, STATE_STOP_WALK -> {
                simpleStateUpdateWaitTrack(TRACK_IDLE, dtSec)
            }

            STATE_DELAY -> {
                stateTimer -= minOf(50L, dt)
                if (stateTimer <= 0L) setState(STATE_THINKING)
            }

            else -> {}
        }

        val mainTrack = TRACK_IDLE
        val entry: SpineTrackEntry? = spineObject.state.getCurrent(mainTrack)
        if (entry != null) {
            for (pair in trackSyncList) {
                if (pair.first == entry) {
                    pair.second.setTrackTime(pair.first.getTrackTime())
                }
            }
        }

        // Example: rain starts at time T, so lastRainTime stays at T. From T + 10000 ms, one
        // dispatch happens and wasDry turns false. It turns true again only after the rain stops,
        // when sinceRain drops to 0.
        if (!landscapeView.context.weather.sky.precipitation.isRain()) {
            lastRainTime = Feedback.currentTimeMillis()
        }

        // fire the event once after it has been raining for 10 seconds
        val sinceRain = Feedback.currentTimeMillis() - lastRainTime
        if (sinceRain >= 10000L) {
            if (wasDry) rainEvent.dispatch(null)
            wasDry = false
        } else {
            wasDry = true
        }
    }

    /**
     * Pushes along the facing, with its sign from NumberUtil.directionSign, at clip speed. When
     * that speed is about zero, a damping of 6 makes the actor brake quickly. The condition is
     * checked after the push.
     */
    protected fun moveUntil(dtSec: Float, condition: () -> Boolean) {
        val sign = NumberUtil.directionSign(direction)
        val speed = getAnimationSpeed()
        val d = if (speed > 0.00000001f) damping else 6f
        applyForce(
            Vector2(speed * sign, 0f), d, dtSec
        )
        if (condition()) setState(STATE_THINKING)
    }

    protected fun simpleStateUpdateWaitTrack(track: Int, dtSec: Float, onFinish: () -> Unit = {}) {
        moveUntil(dtSec) {
            val entry = trackEntries[track]
            // Waiting continues only while an entry exists, is not complete and has a name.
            // Otherwise onFinish runs first and the state returns to THINKING.
            if (entry != null && !entry.isComplete && entry.animationName != null) {
                false
            } else {
                onFinish()
                true
            }
        }
    }

    // Track management
    protected fun stopAnimation(tr: Int, mixDuration: Float = 0f) {
        if (trackAnimations[tr] == "") return
        spineObject.state.setEmptyAnimation(tr, mixDuration)
        run {
            if (DebugFlags.enabled && debugEnabled) {
                Log.debug("===  ${actor.name}: tr$tr: \"${trackAnimations[tr]}\" > \"\" mix=$mixDuration")
            }
        }
        trackAnimations[tr] = ""
    }

    /**
     * Applied only inside playTrack; the hasAnimation checks elsewhere use unresolved names.
     */
    protected open fun resolveAnimationName(name: String): String {
        return name
    }

    /**
     * Used for logs; unknown codes print as their number.
     */
    open fun describeState(value: Int): String {
        return when (value) {
            STATE_MOVE -> "MOVE"
            STATE_IDLE -> "IDLE"
            STATE_THINKING -> "THINKING"
            STATE_DELAY -> "DELAY"
            STATE_END -> "END"
            STATE_START_WALK -> "START_WALK"
            STATE_STOP_WALK -> "STOP_WALK"
            STATE_SET_MODE_WALK -> "SET_MODE_WALK"
            STATE_SET_MODE_RUN -> "SET_MODE_RUN"
            STATE_MOVE_RANDOM_OFFSET -> "MOVE_RANDOM_OFFSET"
            STATE_MOVE_OFFSET -> "MOVE_OFFSET"
            STATE_SET_X_OFFSET -> "SET_X_OFFSET"
            STATE_SET_Z_OFFSET -> "SET_Z_OFFSET"
            STATE_ROUTE_TO_NODE -> "ROUTE_TO_NODE"
            STATE_ROUTE_TO_NODE_OFFSET -> "ROUTE_TO_NODE_OFFSET"
            STATE_SET_DISABLE_TURNS -> "SET_DISABLE_TURNS"
            else -> "$value"
        }
    }

    /**
     * Projects world (x, z) at height 0 to screen. A z under 0.000001 is clamped, and the clamp is
     * written back into the caller's vector.
     */
    fun toImageSpace(posWS: Vector2): Vector2 {
        if (posWS.data[1] < 0.000001f) {
            Log.warning("${actor.name}.toImageSpace() z is too small: ${posWS.data[1]}. worldZ=${actor.getWorldZ()}")
            posWS.data[1] = 0.000001f
        }
        val imageSpace = landscapeView.projector.project(
            PositionHolder(posWS.data[0], 0f, posWS.data[1])
        )
        return imageSpace
    }

    /**
     * Screen y first gives the world z, which then fixes world x and y at that depth.
     */
    fun toWorldSpace(posIS: Vector2): PositionHolder {
        val worldZ = landscapeView.projector.screenYToWorldZ(posIS.data[1])
        return PositionHolder(
            landscapeView.projector.screenXToWorldX(posIS.data[0], worldZ),
            landscapeView.projector.screenYToWorldY(posIS.data[1], worldZ),
            worldZ
        )
    }

    /**
     * dir1 holds the facing before the change, so the callback fires only on a real change. invoke
     * false suppresses it.
     */
    protected fun updateDirection(invoke: Boolean = true) {
        val dir1 = actor.getDirection()
        when (turnMode) {
            1 -> actor.setDirection(NumberUtil.oppositeDirection(direction))
            2 -> actor.setDirection(direction)
            else -> actor.setDirection(2)
        }

        if (invoke && dir1 != actor.getDirection()) {
            onDirectionChanged()
        }
    }

    fun getTrackProgress(): Float {
        val entry = spineObject.state.getCurrent(
            0
        ) ?: return 0f
        // The fraction of the entry now on track 0 that has played; 0 when nothing is current.
        return entry.getTrackTime() / entry.getTrackDuration()
    }

    /**
     * The 2D force's (x, y) maps to world (x, z), with no vertical part.
     */
    protected fun applyForce(force: Vector2, damping2: Float, dtSec: Float) {
        integrateMovement(
            PositionHolder(force.data[0], 0f, force.data[1]),
            damping2, dtSec
        )
    }

    /**
     * One step: acceleration is force plus gravity minus 0.9 × damping × velocity, with the step
     * time capped at 0.1 s. The horizontal speed is optionally capped, and the average of old and
     * new velocity moves worldY, clamped at the ground. Horizontal motion is done on screen: the
     * world step is projected, normalized, scaled, and unprojected back to world X/Z.
     */
    protected fun integrateMovement(force: PositionHolder, damping2: Float, dtSec: Float) {
        // Example: a 250 ms frame integrates as 0.1 s.
        val dt = minOf(dtSec, 0.1f)

        val wp: Vector2 = walkTarget()

        // Positive y heads toward the ground, since the clamp below stops worldY from going past
        // groundY.
        val gravity = PositionHolder(0f, verticalSpeed + 200f, 0f)
        verticalSpeed = 0f
        val prevVelocity = velocity

        val a = force.add(gravity).sub(velocity.mul(damping2).mul(0.9f))

        velocity = velocity.add(a.mul(dt))

        if (turnRate > 1.0001f) {
            val limited = Vector2(velocity.data[0], velocity.data[2]).limit(turnRate)
            velocity.data[0] = limited.data[0]
            velocity.data[2] = limited.data[1]
        }

        // average of the old and the new velocity
        val avgVelocity = prevVelocity
            .add(velocity)
            .mul(0.5f)

        val groundY = -getGroundLevel(walkTarget())
        actor.setWorldY(actor.getWorldY() + avgVelocity.data[1] * dt)

        // Landing zeroes the vertical velocity in both vectors, so the horizontal length used
        // below ignores any fall speed.
        if (actor.getWorldY() >= groundY) {
            actor.setWorldY(groundY)
            velocity.data[1] = 0f
            avgVelocity.data[1] = 0f
        }

        // Positions with x beyond 10000, and near-zero horizontal speeds, get only the vertical
        // step.
        if (wp.data[0] > 10000.0) return
        if (Vector2(avgVelocity.data[0], avgVelocity.data[2]).lengthSquared() <= 0.000001f) return

        val newWp = wp.add(Vector2(avgVelocity.data[0], avgVelocity.data[2]).mul(dt))

        val wsru = toImageSpace(wp)
        val dsru = toImageSpace(newWp).sub(wsru)

        if (dsru.lengthSquared() <= 0.000001f) return

        dsru.normalize()

        // Scaling by 2/π maps a right angle to 1, and the clamp stops at 0.5, so an angle of π/4
        // already gives the full 0.5.
        val angle = dsru.angle() * 2f / 3.1415927f
        val lerpT = Clock.clamp(
            angle, 0f, 0.5f
        )
        // lerpT 0 gives minAccel, and 0.5 gives the midpoint of minAccel and maxAccel. The result
        // is then scaled by the projector scale at this depth, the averaged speed and
        // defaultSpeed.
        val speed = (minAccel + (maxAccel - minAccel) * lerpT) *
            landscapeView.projector.getScale(wp.data[1]) * avgVelocity.length() * defaultSpeed

        val dsWS2 = toWorldSpace(wsru.add(dsru.mul(dt).mul(speed)))

        val moved = Vector2(
            dsWS2.data[0], dsWS2.data[2]
        ).add(positionOffset)

        actor.setWorldX(moved.data[0])
        actor.setWorldZ(moved.data[1])

        val newX = actor.getWorldX()
        // check throws IllegalStateException if either coordinate became NaN or infinite.
        check(!(java.lang.Float.isInfinite(newX)) && !(java.lang.Float.isNaN(newX)))

        val newZ = actor.getWorldZ()
        check(!(java.lang.Float.isInfinite(newZ)) && !(java.lang.Float.isNaN(newZ)))
    }

    /**
     * The actor's world X/Z minus positionOffset, built fresh from the actor on each call.
     */
    fun walkTarget(): Vector2 {
        return Vector2(
            actor.getWorldX(), actor.getWorldZ()
        ).sub(positionOffset)
    }

    /**
     * Retried every frame for each record without obj. The child must be found by name in the
     * container and have a texture. Its body is cast to the aliased builder type, which throws for
     * other body types.
     */
    private fun attachPendingSkeletons() {
        for ((name, attachment) in attachments) {
            if (attachment.obj != null) continue

            val child = container?.getChildByNameOrNull(name) as? ActorModel ?: continue
            val body = child.body as SpineBodyController
            val childObject = body.spineObject
            if (childObject.getTexture() == null) continue

            spineObject.attachSkeletonToSlot(
                attachment.slot, attachment.bone, attachment.mass, attachment.scale,
                attachment.angBias, attachment.sx, attachment.sy, attachment.x,
                attachment.y, attachment.mixDuration, attachment.discardSlot,
                childObject
            )
            attachment.obj = childObject
        }
    }

    /**
     * Overwrites any earlier record for the same actor name with a fresh, unattached one, then
     * tries to attach at once.
     */
    fun addAttachment(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String,
    ) {
        attachments[actorName] = Attachment(
            slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration,
            discardSlot, null
        )
        attachPendingSkeletons()
    }

    /**
     * The slot is passed separately, since the record is dropped without being read.
     */
    fun removeAttachment(actorName: String, slot: String) {
        spineObject.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    /**
     * True only when no command waits and THINKING did not start anything.
     */
    fun isIdle(): Boolean {
        return commandQueue.isEmpty() && state == STATE_THINKING
    }

    /**
     * Only plain MOVE counts; the offset move states do not.
     */
    fun isRunningGait(): Boolean {
        return state == STATE_MOVE && action == "run"
    }

    fun addCmd(cmd: Int, param: Int = 0): Boolean {
        return commandQueue.add(Pair(cmd, param))
    }

    /**
     * Mirrors the mapping in updateDirection, so it is true once that mapping has been applied to
     * the actor.
     */
    private fun isDirectionMatching(): Boolean {
        return when (turnMode) {
            1 -> actor.getDirection() == NumberUtil.oppositeDirection(direction)
            2 -> actor.getDirection() == direction
            else -> true
        }
    }

    private fun advanceCommand(prev: Int) {
        if (commandQueue.isEmpty()) {
            refillCommands()
            // refillCommands is asked only once per call; if the queue is still empty, THINKING
            // simply stays.
            if (commandQueue.isEmpty()) return
        }

        val cmd = commandQueue[0]
        // currentCmd is set before the command runs, because move states read their node from it.
        currentCmd = cmd
        commandQueue.removeFirst()
        applyCmd(cmd, prev)
    }

    private fun applyCmd(cmd: Pair<Int, Int>, prev: Int) {
        // Restores the pre-THINKING state, so the nested applyStateChange records it as prev
        // instead of THINKING.
        state = prev
        setState(cmd.first, cmd.second)
    }
}
