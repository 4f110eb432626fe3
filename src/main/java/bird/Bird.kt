/*
 * Drives a walking spine actor that grazes around route-graph nodes and flees when pressed near or
 * told to. Behaviour is built as a queue of (command, argument) pairs: queueGrazing, runTo and
 * runAway fill commandQueue, refillCommands tops it up, and each entry point then sets state 3.
 * setState2 handles states from 1000 up itself: 1000 (PECK) is timed by stateTimer and 1001
 * (START_RUN) sets the run gait, and onUpdate advances both. The zone field ties these paths
 * together, since it picks the runAway route and the grazing offset. onActivate subscribes to
 * stage motion and hideActor unsubscribes.
 */
package bird

import app.spine.ActorModel
import app.walk.WalkingSpineActor
import app.debug.DebugFlags
import app.debug.Log
import app.math.Vector3 as PositionHolder
import app.math.Vector2
import app.math.MathUtil
import app.path.PathTrack
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.math.abs
import kotlin.random.Random

class Bird(skelCreature: ActorModel) : WalkingSpineActor(Bird.Companion, skelCreature) {
    /**
     * Countdown in milliseconds set by scheduleTicks. onUpdate calls runAway once it reaches zero,
     * and graze cancels it by zeroing it.
     */
    private var ticksLeft = 0
    /**
     * Route-graph node id the bird belongs to. It starts at 25, and onMoveFinished restores 25
     * after an idle state.
     */
    private var zone = 25
    /**
     * runAway picks one of these in zone 25, and onMoveFinished treats them as the end of a
     * run-off, which resets the zone.
     */
    private val idleStates = listOf<Int>(27, 28)

    init {
        setTurnMode(1)
        setTurnRate(1f)
        walkSpeed = 45f
        // setState2(1001) subtracts 0 to 69 from this, so runs go at 231 to 300.
        runSpeed = 300f
        setMinAccel(1f)
        setMaxAccel(1f)
        setDamping(4f)
    }

    // A press close to the bird scares it away.
    private fun onStageMotion(e: RsMotionEvent?) {
        // A null event throws here. Every event reaching the handler is marked consumed, not only
        // a press.
        e as RsMotionEvent
        e.consumed = true
        // Only a fresh press (down, not a move) counts, and only while the bird is on stage.
        // force=true makes it flee even while already running.
        if (e.isDown() && !e.isMove() && displayObject.parent != null) {
            runAwayFrom(Point(e.getX(), e.getY()), 40f, true)
        }
    }

    private fun runAway() {
        if (isDebugEnabled && DebugFlags.verbose) {
            Log.debug("===${displayObject.name}.runAway()")
        }
        // Clearing first drops pending grazing so the escape route comes next.
        commandQueue.clear()
        // Each zone queues 1001 (START_RUN) and then a chain of targets. A zone other than 23, 25
        // or 34 queues nothing before the state is set.
        when (zone) {
            23 -> {
                commandQueue.add(Pair(1001, 0))
                commandQueue.add(Pair(1, 18))
                commandQueue.add(Pair(1, 28))
            }
            25 -> {
                commandQueue.add(Pair(1001, 0))
                commandQueue.add(Pair(1, idleStates.random()))
            }
            34 -> {
                commandQueue.add(Pair(1001, 0))
                commandQueue.add(Pair(1, 3))
                commandQueue.add(Pair(1, 26))
                commandQueue.add(Pair(1, 28))
            }
        }
        setState2(3)
    }

    // Random offset from a zone node; zones 23 and 34 keep it on one side of the node.
    private fun computeOffset(i: Int): Vector2 {
        // Multiplying by (1, 0.2) shrinks the second component to a fifth, e.g. (60, 40) becomes
        // (60, 8).
        val vectora = Vector2.randomInCircle(100f).mul(Vector2(1f, 0.2f))
        // Zone 23 makes the second component positive and adds 20, e.g. -8 becomes 8 and then 28.
        // Zone 34 makes it negative, and other zones keep its sign.
        if (i != 23) {
            if (i == 34) {
                vectora.getData()[1] = -abs(vectora.getData()[1])
            }
        }
        else {
            vectora.getData()[1] = abs(vectora.getData()[1])
            val fArr = vectora.getData()
            fArr[1] = 20f + fArr[1]
        }
        return vectora
    }

    /**
     * Appends one grazing cycle. Commands 12 and 13 carry the offset, the zone command follows,
     * and then come optional and repeated 1000 entries, the number setState2 treats as PECK.
     */
    private fun queueGrazing(newState: Int) {
        val offset = computeOffset(newState)
        // toInt truncates toward zero, so 12.7 becomes 12 and -12.7 becomes -12.
        commandQueue.add(Pair(12, offset.getData()[0].toInt()))
        commandQueue.add(Pair(13, offset.getData()[1].toInt()))
        // Staying in the same zone uses command 11, while entering a new zone uses command 15 and
        // records it as the zone.
        if (newState == zone) {
            commandQueue.add(Pair(11, newState))
        } else {
            zone = newState
            commandQueue.add(Pair(15, newState))
        }
        // Half the time a command 1000 of 1000 to 2999 ms is added.
        if (random.nextBoolean()) {
            commandQueue.add(Pair(1000, Random.nextInt(1000, 3000)))
        }
        // nextInt(1, 3) yields 1 or 2 rounds. Each round is command 2 with 3000 to 5999 and
        // command 1000 with 5000 to 8999.
        val count = random.nextInt(1, 3)
        for (i in 0 until count) {
            val rng = Random.Default
            commandQueue.add(Pair(2, rng.nextInt(3000, 6000)))
            commandQueue.add(Pair(1000, rng.nextInt(5000, 9000)))
        }
    }

    /**
     * Finishing a move at 27 or 28 returns to walking and resets the zone to 25. Finishing at 25
     * or 34 returns to walking and keeps the zone, and other values do nothing.
     */
    override fun onMoveFinished(i: Int) {
        if (idleStates.contains(i)) {
            switchToWalk()
            zone = 25
        }
        else if (i == 25 || i == 34) {
            switchToWalk()
        }
    }

    /**
     * Replaces the queue with START_RUN, the offset, command 11 for node i and then command 8.
     * Unlike queueGrazing's command 15, it leaves zone unchanged.
     */
    fun runTo(i: Int) {
        if (isDebugEnabled && DebugFlags.verbose) {
            Log.debug("===${displayObject.name}.runTo()")
        }
        val offset = computeOffset(i)
        commandQueue.clear()
        addCommand(1001, 0)
        addCommand(12, offset.getData()[0].toInt())
        addCommand(13, offset.getData()[1].toInt())
        addCommand(11, i)
        addCommand(8, 0)
        setState2(3)
    }

    /**
     * Moves the bird at once instead of walking it. It sets world x and z from node newState's
     * position plus a random computeOffset and positionOffset, and adopts newState as the zone
     * without queuing anything.
     */
    fun scatter(newState: Int) {
        if (isDebugEnabled && DebugFlags.verbose) {
            Log.debug("===${displayObject.name}.scatter(${newState})")
        }
        val position = routeGraph.getNode(newState).getPosition().add(computeOffset(newState))
        // The 2D position's second component becomes world Z, so the offset's squeezed axis is
        // depth.
        displayObject.setWorldX(position.getData()[0] + positionOffset.getData()[0])
        displayObject.setWorldZ(position.getData()[1] + positionOffset.getData()[1])
        this.zone = newState
    }

    /**
     * A running countdown is neither restarted nor shortened. A new one is taken only after
     * ticksLeft has reached zero or below.
     */
    fun scheduleTicks(ticks: Int) {
        if (this.ticksLeft > 0) {
            return
        }
        this.ticksLeft = ticks
    }

    /**
     * States from 1000 up never reach the base. 1000 shows the bird, sets stateTimer to value ms
     * and loops the peck clip. 1001 shows it, switches action to run and draws a speed. Other
     * values from 1000 up are only stored.
     */
    override fun setState2(newState: Int, value: Int) {
        if (isDebugEnabled && DebugFlags.verbose) {
            Log.debug("===${displayObject.name}.setState(${describeState(newState)}, ${value})")
        }
        if (newState >= 1000) {
            setStateRaw(newState)
            setStateArg(value)
            when (getState2()) {
                1000 -> {
                    spineObject.setAlpha(1f)
                    stateTimer = value.toLong()
                    playAnimation(0, "peck/default", true)
                    return
                }
                1001 -> {
                    spineObject.setAlpha(1f)
                    action = "run"
                    currentSpeed = runSpeed - random.nextInt(70)
                    return
                }
                else -> return
            }
        }
        super.setState2(newState, value)
        // After the base runs, walking in state 1, 10 or 11 triples the speed beyond 200 units
        // from node 25, e.g. 250 away gives 135 instead of 45.
        if (listOf(1, 10, 11).contains(newState) && action == "walk") {
            val nodePos = routeGraph.getNode(25).getPosition()
            currentSpeed = if (currentPosition.sub(nodePos).length() > 200f) walkSpeed * 3f else walkSpeed
        }
    }

    // The base moves a walk or run clip at walkSpeed or runSpeed; this bird moves at its own currentSpeed (set above).
    override fun getAnimationSpeed(): Float = if (super.getAnimationSpeed() > 0f) currentSpeed else 0f

    /**
     * Peck and idle clips blend over one second in either direction, and other pairs use the base
     * durations.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return if (cur == "peck/default" && next == "idle/default") 1f else if (cur == "idle/default" && next == "peck/default") 1f else super.getMixDuration(cur, next)
    }

    override fun hideActor() {
        super.hideActor()
        // Removes the handler added in onActivate. This works because Kotlin bound references to
        // the same function on the same receiver compare equal.
        landscapeView.getRenderer().requireStage().getOnMotion().remove(::onStageMotion)
    }

    override fun onActivate() {
        // The skeleton is reset and hidden with alpha 0 before the base activates, and setState2
        // 1000 or 1001 restore alpha 1.
        spineObject.getState().clearTracks()
        spineObject.getSkeleton().setSkin("")
        spineObject.getSkeleton().setToSetupPose()
        spineObject.setAlpha(0f)
        currentSpeed = walkSpeed
        // Faces direction 1 or 2 at random.
        setDirection(if (random.nextBoolean()) 1 else 2)
        commandQueue.clear()
        super.onActivate()
        // Runs after super.onActivate and places the bird at its current zone.
        spawn()
        landscapeView.getRenderer().requireStage().getOnMotion().add(::onStageMotion)
    }

    override fun onUpdate(delta: Long) {
        if (this.ticksLeft > 0) {
            // ticksLeft is measured in milliseconds and counts down by each frame's delta.
            // runAway fires once, when it crosses zero.
            this.ticksLeft -= delta.toInt()
            if (this.ticksLeft <= 0) {
                runAway()
            }
        }
        super.onUpdate(delta)
        // delta is in milliseconds, and seconds feeds the peck-state integration.
        val seconds = delta * 0.001f
        val state = getState2()
        if (state == 1 || state == 10 || state == 11) {
            val cmdArg = currentCmd.second
            // While heading for node 2 or 34, world Z is clamped so it never passes the node's Z,
            // and the Z velocity is zeroed. A node whose Z is 0.1 or less is not clamped.
            if (cmdArg == 2 || cmdArg == 34) {
                val nodePos = routeGraph.getNode(cmdArg).getPosition()
                if (nodePos.getData()[1] > 0.1f && displayObject.getWorldZ() > nodePos.getData()[1]) {
                    velocity.getComponents()[2] = 0f
                    displayObject.setWorldZ(nodePos.getData()[1])
                }
            }
        }
        else if (state == 1000) {
            // Integrates toward a zero vector with the damping, so pecking only slows the bird.
            integrateMovement(PositionHolder(0f), damping, seconds)
            // The timer drops by at most 50 ms per frame, so a 3000 ms peck lasts at least 60
            // frames even when frames are slow.
            stateTimer -= minOf(50L, delta)
            if (stateTimer <= 0) {
                setState2(3)
            }
        }
        else if (state == 1001) {
            // State 1001 lasts one update: its action and speed are set, then state 3 follows.
            setState2(3)
        }
    }

    /**
     * Does nothing while the spine state reports null. Outside play mode it queues only command 2
     * with 3000 to 5999; otherwise it queues a full grazing cycle in the current zone.
     */
    override fun refillCommands() {
        if (spineObject.getState().isNull()) {
            return
        }
        if (!landscapeView.getLandscape().isPlay) {
            commandQueue.add(Pair(2, Random.nextInt(3000, 6000)))
        }
        else {
            queueGrazing(zone)
        }
    }

    override fun describeState(i: Int): String {
        return if (i == 1000) {
            "PECK"
        }
        else if (i == 1001) {
            "START_RUN"
        }
        else super.describeState(i)
    }

    /** A threat at the point (a stage point): the bird runs off when it is within the radius. */
    fun walkInRect(p: Point, radius: Float) = runAwayFrom(p, radius)

    /**
     * Places the bird through scatter, with no walking.
     */
    fun walkTo(node: Int) = scatter(node)

    /**
     * Keeps the bird where it is for a while: it waits `delay` ms, then idles `duration` ms more
     * before it grazes again.
     */
    fun scheduleWait(delay: Int, duration: Int) {
        addCommand(STATE_DELAY, delay)
        addCommand(STATE_DELAY, duration)
    }

    /** Places the bird in its zone. */
    private fun spawn() = scatter(zone)

    fun getZone(): Int {
        return this.zone
    }

    /**
     * Cancels any run-away countdown and forces walking at walkSpeed. It then replaces the queue
     * with one grazing cycle in zone i, which becomes the zone if it differs.
     */
    fun graze(i: Int) {
        if (isDebugEnabled && DebugFlags.verbose) {
            Log.debug("===${displayObject.name}.graze()")
        }
        ticksLeft = 0
        action = "walk"
        currentSpeed = walkSpeed
        commandQueue.clear()
        queueGrazing(i)
        setState2(3)
    }

    fun runAwayFrom(p: Point, radius: Float, force: Boolean = false) {
        // Unless forced, a bird already running ignores the threat.
        if (force || !isRunningGait()) {
            val parent: DisplayObject? = displayObject.parent
            // p is both input and output, so the caller's Point is converted in place. With no
            // parent, p stays in stage coordinates.
            parent?.globalToLocal(p, p)
            if (MathUtil.distance(p.x, p.y, displayObject.getX(), displayObject.getY()) < radius) {
                runAway()
            }
        }
    }

    /**
     * True when the route node nearest the current position is the zone and the bird is not
     * running.
     */
    fun isAtTargetState(): Boolean {
        return zone == PathTrack.findClosestNodeId(routeGraph, currentPosition) && !isRunningGait()
    }

    companion object Companion {
    }
}
