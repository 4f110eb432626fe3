/*
 * Drives a pasture horse actor that walks, runs, turns, kicks and idles on a route graph, and for
 * start types 2–5 also pulls a cart or sleigh that carries the "grandpa" actor. onActivate places
 * the horse according to startType and fills commandQueue, setState turns the custom 1000+ states
 * into track-0 animations, and onUpdate advances those states each frame. Two StepTimers layer
 * tail idles on track 1 and head or mane idles on track 2 on top of track 0. The overridden
 * playTrackAnimation starts or stops those timers whenever track 0 changes. hideActor undoes the
 * cart or sleigh setup that onPrepare builds.
 */
package app.skel

import app.spine.ActorModel
import app.walk.WalkingSpineActor
import app.walk.state2
import app.walk.stateRaw
import app.debug.DebugFlags
import core.Feedback
import app.debug.Log
import app.util.NumberUtil
import app.math.Vector2
import app.dog.AnimalBehavior
import kotlin.random.Random
import kotlin.random.nextInt
import rs.lib.mp.pixi.Point
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.spine.ActorBuilder as SpineBodyController
import util.RandomUtil
import app.random.WeightedPicker

/**
 * startType chooses the spawn layout in onActivate, the vehicle built in onPrepare, and whether
 * refillCommands queues anything; values outside 0..7 make onActivate throw.
 */
class PastureHorse(skeletonCreature: ActorModel, private val startType: Int) :
    WalkingSpineActor(PastureHorse, skeletonCreature) {

    /**
     * Route-graph node ids used as spawn points and wander targets; the sleigh variant uses a
     * different set, so index-based lookups such as spawnFrames[1] and spawnFrames.last() resolve
     * to different nodes per variant.
     */
    private val spawnFrames: Array<Int>
    /**
     * Index 0 times track 1 (tail idles) and index 1 times track 2 (head idles); a lastTime of 0
     * means the timer is off.
     */
    private val stepTimers: Array<StepTimer>
    /**
     * The cart or sleigh actor set once its load completes in onPrepare; onUpdate keeps it at the
     * horse's position and hideActor disposes it.
     */
    private var grandpaBody: ActorModel? = null
    private val isSleighVariant: Boolean = startType in listOf(6, 7)

    /**
     * Indices 0 and 1 are the two single-step animations played on track 0; index 2 is the
     * head-grazing animation that track 2 plays during steps.
     */
    private val stepAnimations: Array<String>

    init {
        // Both timers start with lastTime 0, so no idle fires until updateSteps(0) starts them.
        this.stepTimers = arrayOf(StepTimer(0f, 0L), StepTimer(0f, 0L))
        this.spawnFrames = if (isSleighVariant)
            arrayOf(15, 29, 30, 31, 37, 38, 39)
        else
            arrayOf(5, 0, 23, 1, 21)
        this.stepAnimations = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass"
        )
        this.turnMode = 2
        this.turnRate = 1f
        this.walkSpeed = 140f
        this.runSpeed = 600f
        this.minAccel = 1f
        this.maxAccel = 1f
        this.damping = 4f
    }

    /**
     * Per-track idle timer: delay is in seconds, lastTime is a Feedback.now() value in
     * milliseconds.
     */
    class StepTimer(
        var delay: Float,
        var lastTime: Long
    )

    /**
     * Backdates the timer by one second with zero delay, so the next updateSteps(2) fires this
     * track once one second minus the current clip length is greater than zero; a nonzero lastTime
     * also counts as started.
     */
    private fun resetStepTimer(trackIndex: Int) {
        stepTimers[trackIndex - 1].lastTime = Feedback.now() - 1000L
        stepTimers[trackIndex - 1].delay = 0f
    }

    /**
     * Action 0 starts any stopped timers, 1 stops both tracks and turns the timers off, and 2 is
     * the per-frame check that plays an idle when a timer is due.
     */
    private fun updateSteps(action: Int) {
        when (action) {
            0 -> {
                if (stepTimers[0].lastTime == 0L) {
                    stepTimers[0].lastTime = Feedback.now()
                    // toInt() truncates the random span, so the tail delay is 8 plus 0–3 whole
                    // seconds; for example 4 × 0.6 = 2.4 gives 10 s.
                    stepTimers[0].delay = delayRange.start +
                        ((delayRange.endInclusive - delayRange.start) * getRandom().nextFloat()).toInt()
                }

                if (stepTimers[1].lastTime == 0L) {
                    stepTimers[1].lastTime = Feedback.now()
                    // The first head idle waits between 1 and 3 seconds.
                    stepTimers[1].delay = Random.nextFloat() * 2f + 1f
                }
            }

            // Stops tracks 1 and 2 with a 0.2 blend and sets lastTime to 0, so updateSteps(2)
            // skips both until they are started again.
            1 -> {
                for (i in 0 until stepTimers.size) {
                    val trackIndex = i + 1
                    stopTrack(trackIndex, 0.2f)

                    val timer = stepTimers[i]
                    timer.lastTime = 0L
                }
            }

            // Iterates over the two timers; a timer is due only when the seconds since its last
            // idle, minus the current clip's length on that track, are greater than its delay.
            2 -> {
                val elapsedTime = Feedback.now()
                val iterator = stepTimers.indices

                for (timerIndex in iterator) {
                    val trackIndex = timerIndex + 1
                    val timer = stepTimers[timerIndex]

                    if (timer.lastTime == 0L) {
                        continue
                    }

                    val trackEntry = trackEntries[trackIndex]
                    // With no entry on the track the clip length counts as 0, so only the delay
                    // counts.
                    val trackDuration = trackEntry?.let { it.animationEnd - it.animationStart } ?: 0f

                    // Example: lastTime 5000 ms ago with a 1.5 s clip leaves 3.5 s, which is more
                    // than a 3 s delay, so the idle plays; at a delay of 3.5 it would wait.
                    if ((elapsedTime - timer.lastTime) * 0.001f - trackDuration <= timer.delay) {
                        continue
                    }

                    // Track 1 plays tail idles, track 2 plays head and mane idles
                    when (trackIndex) {
                        2 -> {
                            // Cart and sleigh types play no head idle, but their delay and
                            // lastTime are still updated below.
                            if (!isCartType()) {
                                when (trackAnimations[0]) {
                                    "run/default" -> playTrackAnimation(
                                        trackIndex,
                                        listOf("idle/waving_mane").random(),
                                        false,
                                        false
                                    )

                                    // During a single step the head track loops the grazing
                                    // animation instead of a mane or neigh idle.
                                    stepAnimations[0], stepAnimations[1] -> playTrackAnimation(
                                        trackIndex,
                                        stepAnimations[2],
                                        true,
                                        false
                                    )

                                    else -> playTrackAnimation(
                                        trackIndex,
                                        listOf("idle/waving_mane", "idle/head_neighs").random(),
                                        false,
                                        false
                                    )
                                }
                            }

                            // After each head check the next one waits 2 to 4 seconds.
                            timer.delay = Random.nextFloat() * 2f + 2f
                        }

                        1 -> {
                            // The weights add up to 9, so "idle/tail" and "idle/tail_4" each come
                            // up about a third of the time and the other three about a ninth each.
                            playTrackAnimation(
                                trackIndex, WeightedPicker(
                                    arrayOf(
                                        Pair(3f, "idle/tail"),
                                        Pair(1f, "idle/tail_1"),
                                        Pair(1f, "idle/tail_2"),
                                        Pair(1f, "idle/tail_3"),
                                        Pair(3f, "idle/tail_4")
                                    )
                                ).pick(), false, false
                            )

                            // Same 8–11 whole-second delay as when the timer starts in
                            // updateSteps(0).
                            timer.delay = delayRange.start +
                                ((delayRange.endInclusive - delayRange.start) * getRandom().nextFloat()).toInt()
                        }

                        else -> continue
                    }

                    // Reached only after a track 1 or 2 branch, so a due timer counts from the
                    // moment its idle was handled.
                    timer.lastTime = Feedback.now()
                }
            }
        }
    }

    /**
     * Queues seven pairs of state 1002 and 1003, each followed by command 4 with a random value
     * from 2000 to 9999 (nextInt excludes the upper bound), then state 1005; 29 commands in total.
     */
    private fun addWalkSteps() {
        for (i in 0 until 7) {
            commandQueue.add(Pair(1002, 0))
            commandQueue.add(
                Pair(
                    4,
                    getRandom().nextInt(2000, 10000)
                )
            )
            commandQueue.add(Pair(1003, 0))
            commandQueue.add(
                Pair(
                    4,
                    getRandom().nextInt(2000, 10000)
                )
            )
        }

        commandQueue.add(
            Pair(
                1005,
                0
            )
        )
    }

    /**
     * Returns null when there is no container or no child named "grandpa", or when that child is
     * not an ActorModel.
     */
    private fun findGrandpa(): ActorModel? {
        val containerChild = container?.getChildByNameOrNull("grandpa") ?: return null
        return containerChild as? ActorModel
    }

    /**
     * Returns the grandpa actor's body content only when it is a SpineObject.
     */
    private fun findGrandpaSpine(): SpineObject? {
        val grandpa = findGrandpa() ?: return null
        return grandpa.body?.content as? SpineObject
    }

    /**
     * Types 2 and 3 build a cart and types 4 and 5 build a sleigh; the other types add nothing
     * here.
     */
    override fun onPrepare() {
        super.onPrepare()

        when (startType) {
            2, 3 -> {
                val cartBuilder =
                    SpineBodyController(landscapeView.landscape, SpineObject(landscapeView.spineRenderer)).apply {
                        setGroup("horse")
                        setName("cart")
                        setSkeletonFiles(arrayOf("cart.skel"))
                        setSkinName("default")
                    }

                val grandpaCart = ActorModel(landscapeView, cartBuilder).apply {
                    scale = this@PastureHorse.actor.scale
                }

                // Everything that touches the spine runs only after the cart has loaded, so
                // grandpaBody stays null until then and onUpdate skips the sync.
                grandpaCart.whenLoaded {
                    villageView?.getActorLoader()?.applyShadow(
                        grandpaCart
                    )

                    // Each cart gets one of three skins at random.
                    cartBuilder.spine.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random())

                    cartBuilder.spine.setAnimation(0, "default", true, false)
                    container?.addChild(grandpaCart)

                    this.grandpaBody = grandpaCart

                    // checkNotNull throws IllegalStateException here if the container has no
                    // "grandpa" ActorModel with a SpineObject body.
                    val grandPa = checkNotNull(findGrandpa())
                    val grandpaSpine = checkNotNull(findGrandpaSpine())

                    (grandPa.script as AnimalBehavior).apply {
                        setBusy(true)
                        startIdleWait()
                    }

                    // Hides the grandpa's spine and changes it to the sleigh-sitting skeleton and
                    // pose before it is attached to the cart's slot.
                    grandpaSpine.apply {
                        alpha = 0f
                        setSkeleton("grandpa.skel")
                        skeleton.setSkin("normal")
                        skeleton.setToSetupPose()
                        setAnimation(0, "sleigh/idle", true, false)
                    }

                    // The fourth argument scales by the grandpa's scale over the cart's scale;
                    // with the grandpa at 1 and the cart at 0.5 it is -1.5.
                    cartBuilder.spine.attachSkeletonToSlot(
                        "Grandpa",
                        "Grandpa",
                        0f,
                        (-0.75f * grandPa.scale) / grandpaCart.scale,
                        180f,
                        0f,
                        0f,
                        -150f,
                        -500f,
                        0f,
                        true,
                        grandpaSpine
                    )
                }
                // whenLoaded is registered before load() starts.
                grandpaCart.load()
            }
        }

        // Sleigh setup mirrors the cart setup, except that the skin is fixed, the grandpa uses the
        // "winter" skin, and the slot offset is -200 instead of -150.
        when (startType) {
            4, 5 -> {
                val sleighBuilder =
                    SpineBodyController(landscapeView.landscape, SpineObject(landscapeView.spineRenderer)).apply {
                        setGroup("horse")
                        setName("sleigh")
                        setSkeletonFiles(arrayOf("sleigh.skel"))
                        setSkinName("default")
                    }

                val grandpaSleigh = ActorModel(landscapeView, sleighBuilder).apply {
                    scale = this@PastureHorse.actor.scale
                }

                grandpaSleigh.whenLoaded {
                    villageView?.getActorLoader()?.applyShadow(
                        grandpaSleigh
                    )

                    sleighBuilder.spine.setAnimation(0, "default", true, false)
                    container?.addChild(grandpaSleigh)

                    this.grandpaBody = grandpaSleigh

                    val grandPa = checkNotNull(findGrandpa())
                    val grandpaSpine = checkNotNull(findGrandpaSpine())

                    (grandPa.script as AnimalBehavior).apply {
                        setBusy(true)
                        startIdleWait()
                    }

                    // Same as the cart branch except for the "winter" grandpa skin.
                    grandpaSpine.apply {
                        alpha = 0f
                        setSkeleton("grandpa.skel")
                        skeleton.setSkin("winter")
                        skeleton.setToSetupPose()
                        setAnimation(0, "sleigh/idle", true, false)
                    }

                    sleighBuilder.spine.attachSkeletonToSlot(
                        "Grandpa",
                        "Grandpa",
                        0f,
                        (-0.75f * grandPa.scale) / grandpaSleigh.scale,
                        180f,
                        0f,
                        0f,
                        -200f,
                        -500f,
                        0f,
                        true,
                        grandpaSpine
                    )
                }
                grandpaSleigh.load()
            }
        }
    }

    /**
     * Covers both the cart types (2, 3) and the sleigh types (4, 5).
     */
    private fun isCartType(): Boolean {
        return startType in 2..5
    }

    /**
     * Wraps the base call so that any change of the track-0 entry starts the idle timers for
     * locomotion or step clips and stops them for every other clip.
     */
    override fun playTrackAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        restart: Boolean,
        keepCurrent: Boolean
    ): SpineTrackEntry? {
        // Saved before the base call so a changed entry can be detected afterwards.
        val oldTrack = trackEntries[0]

        return super.playTrackAnimation(track, name, loop, restart, keepCurrent).also {

            // Changes on tracks 1 and 2 do not trigger this, so the idle timers do not reset
            // themselves when they play their own clips.
            if (track == 0 && oldTrack != trackEntries[0]) {
                if (trackAnimations[0] in setOf(
                        "walk/default",
                        "run/default",
                        "walk/stay",
                        stepAnimations[0],
                        stepAnimations[1]
                    )
                ) {
                    updateSteps(0)
                } else {
                    updateSteps(1)
                }
            }
        }
    }

    /**
     * Gives the ground speed that matches the current track-0 clip, with special cases for
     * "run/end" and the single steps; with no current entry or no name it returns 0.
     */
    override fun getAnimationSpeed(): Float {
        val trackEntry = spineObject.state.getCurrent(0) ?: return 0f
        val animationState = trackEntry.getAnimationName() ?: return 0f

        // Fraction of the clip played, from 0 to 1 over one pass.
        val animationProgress = trackEntry.getTrackTime() / trackEntry.getTrackDuration()

        return when (animationState) {
            "run/end" -> when {
                // "run/end" moves at run speed at the start, at walk speed in the middle, and
                // stops near the end.
                animationProgress < 0.20731707f -> runSpeed
                animationProgress < 0.79268295f -> walkSpeed
                else -> 0f
            }

            // A single step moves at half walk speed (70 with walkSpeed 140) until 80% of the
            // clip, then stops.
            stepAnimations[0], stepAnimations[1] -> {
                if (animationProgress >= 0.8f) {
                    0f
                } else (walkSpeed * 0.5f)
            }

            else -> super.getAnimationSpeed()
        }
    }

    companion object {
        /**
         * Delay range in seconds for tail idles; updateSteps truncates the random span, so delays
         * fall from 8 to 11 s.
         */
        private val delayRange = 8f..12f
    }

    /**
     * Smooth bump in ground height centred at world x = -1000: the height is 25 there and falls to
     * 0 at ±530 or more away.
     */
    override fun getGroundLevel(pos: Vector2): Float {
        // Example: at x = -735, u = 0.5, x = 0.75, and the result is 0.5625 × 1.5 × 25 ≈ 21.1.
        val u = (pos.coords[0] + 1000f) / 530f
        val x = kotlin.math.max(1f - (u * u), 0f)
        // Smoothstep easing, 3x² - 2x³, on the squared falloff.
        return (x * x * (3f - 2f * x)) * 25f
    }

    /**
     * States below 1000 belong to the base walker; 1000 and above are handled here.
     */
    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.verbose && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + describeState(state) + ", " + arg + ")")
        }

        if (state < 1000) {
            super.setState(state, arg)
        } else {
            // Stores the raw state and arg directly here instead of passing them to
            // super.setState.
            this.stateRaw = state
            this.stateArg = arg
            when (state2) {
                1000 -> {
                    spineObject.alpha = 1f
                    beginTurn()
                    // The turn clip is chosen by the current action, for example "walk/turn";
                    // onUpdate reverses the direction when the clip ends.
                    playTrackAnimation(0, "${getAction()}/turn", false)
                }

                1002 -> {
                    spineObject.alpha = 1f
                    playTrackAnimation(0, stepAnimations[0], false)
                    // Step 1 makes the head timer due almost at once, so grazing starts during the
                    // step.
                    resetStepTimer(2)
                }

                1003 -> {
                    spineObject.alpha = 1f
                    playTrackAnimation(0, stepAnimations[1], false)
                }

                1005 -> {
                    playTrackAnimation(2, "idle/head_up", false)
                }

                1006 -> {
                    spineObject.alpha = 1f
                    playTrackAnimation(0, "idle/kicks", false)
                    // Plays the kick clip once, then calls it arg more times with restart set; arg
                    // 2 gives three calls.
                    for (i in 1..arg) {
                        playTrackAnimation(0, "idle/kicks", false, true)
                    }
                }

                1007 -> {
                    spineObject.alpha = 1f
                    playTrackAnimation(0, "idle/waving_mane", false)
                }
            }
        }
    }

    /**
     * Rules are checked in order and the first match wins; for example walk/default → walk/turn
     * returns 0.2 before the general 0.35 rule for walk/turn is reached.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        } else if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        } else if (cur == stepAnimations[2] || next == stepAnimations[2]) {
            return 0.8f
        } else if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        } else if (cur == "run/default" && next == "run/turn") {
            return 0.5f
        } else if (cur == "run/default" && next == "run/end") {
            return 0.25f
        } else if (cur == "run/end" && next == stepAnimations[0]) {
            return 0.4f
        } else if (next == stepAnimations[0]) {
            return 0.2f
        } else if (next == "idle/kicks") {
            return 0.2f
        } else if (next == "walk/turn") {
            return 0.35f
        }

        return super.getMixDuration(cur, next)
    }

    /**
     * Stops the idle tracks, frees the grandpa from busy, detaches him from the slot, and removes
     * and disposes the vehicle; a vehicle already disposed is left alone.
     */
    override fun hideActor() {
        super.hideActor()
        updateSteps(1)

        grandpaBody?.let { b ->
            if (b.isDisposed()) return@let

            (findGrandpa()?.script as? AnimalBehavior)?.setBusy(false)

            // A hard cast, so it throws if the vehicle's body is not an ActorBuilder.
            val builder = b.body as SpineBodyController
            builder.spine.removeSkeletonFromSlot("Grandpa")
            container?.removeChild(b)
            b.dispose()
        }
    }

    /**
     * Starts hidden at walk speed with an empty queue; each start type then sets position, depth,
     * direction and the initial commands.
     */
    override fun onActivate() {
        commandQueue.clear()
        spineObject.alpha = 0f
        currentSpeed = walkSpeed

        val container = checkNotNull(this.container)
        when (startType) {
            0 -> {
                // Type 0 enters from the right screen edge (renderer width) and moves another 100
                // units off-screen, but no further left than node spawnFrames[1].
                val globalDst = Point(landscapeView.context.renderer.width, 0f)

                val graph = routeGraph.getNode(spawnFrames[1]).position
                actor.setWorldZ(
                    routeGraph.getNode(spawnFrames.last()).position.coords[1]
                )

                // globalToLocal is given the same Point as both source and output.
                val screenPos = container.globalToLocal(globalDst, globalDst)
                val vectorX = screenPos.x
                actor.setScreenX(vectorX)
                actor.setWorldX(actor.getWorldX() + 100f)
                // Clamps so the horse never starts to the left of its first target node.
                actor.setWorldX(kotlin.math.max(actor.getWorldX(), graph.coords[0]))
                this.direction = 1

                resetPose()

                commandQueue.add(Pair(9, 0))
                commandQueue.add(Pair(1, spawnFrames[1]))
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(8, 0))
            }

            // Mirror of type 0: enters 100 units past the left edge, no further right than node
            // spawnFrames[size - 2], and faces direction 2.
            1 -> {
                val globalDst = Point(0f, 0f)
                val graph =
                    this.routeGraph.getNode(spawnFrames[spawnFrames.size - 2]).position
                actor.setWorldZ(
                    routeGraph.getNode(spawnFrames.first()).position.coords[1]
                )

                val dst = container.globalToLocal(globalDst, globalDst)
                actor.setScreenX(dst.x)
                actor.setWorldX(actor.getWorldX() - 100f)
                actor.setWorldX(kotlin.math.min(actor.getWorldX(), graph.coords[0]))

                this.direction = 2
                resetPose()
                commandQueue.add(Pair(9, 0))
                commandQueue.add(Pair(1, spawnFrames[spawnFrames.size - 2]))
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(8, 0))
            }

            // Cart or sleigh enters from the left toward node 22, with depth taken from node 24.
            2, 4 -> {
                val globalDst = Point(0f, 0f)
                val graph = routeGraph.getNode(1).position

                actor.setWorldZ(routeGraph.getNode(24).position.coords[1])
                actor.setScreenX(container.globalToLocal(globalDst, globalDst).x)
                actor.setWorldX(actor.getWorldX() - 100f)
                actor.setWorldX(kotlin.math.min(actor.getWorldX(), graph.coords[0]))
                this.direction = 2
                resetPose()

                // Commands 12 and 11 take 150 and node 22 here; the right-hand entry below uses
                // -150 and node 24.
                queueTrack(22)

                commandQueue.add(Pair(12, 150))
                commandQueue.add(Pair(11, 22))
                commandQueue.add(Pair(5, 0))
            }

            // Cart or sleigh enters from the right, mirroring types 2 and 4.
            3, 5 -> {
                val globalDst = Point(landscapeView.context.renderer.width, 0f)
                val graph = routeGraph.getNode(1).position
                actor.setWorldZ(routeGraph.getNode(24).position.coords[1])
                actor.setScreenX(container.globalToLocal(globalDst, globalDst).x)
                actor.setWorldX(actor.getWorldX() + 100f)
                actor.setWorldX(kotlin.math.max(actor.getWorldX(), graph.coords[0]))
                this.direction = 1
                resetPose()
                queueTrack(24)

                commandQueue.add(Pair(12, -150))
                commandQueue.add(Pair(11, 24))
                commandQueue.add(Pair(5, 0))
            }

            // Sleigh-variant entry from the right; command 9 is queued only one time in ten, and
            // the route goes to node 36.
            6 -> {
                val globalDst = Point(landscapeView.context.renderer.width, 0f)

                val graph = routeGraph.getNode(spawnFrames[1]).position

                actor.setWorldZ(
                    routeGraph.getNode(spawnFrames.last()).position.coords[1]
                )

                val screenPos = container.globalToLocal(globalDst, globalDst)
                actor.setScreenX(screenPos.x)
                actor.setWorldX(actor.getWorldX() + 100f)
                actor.setWorldX(kotlin.math.max(actor.getWorldX(), graph.coords[0]))
                this.direction = 1

                resetPose()

                // nextInt(10) == 0 succeeds for one value out of ten.
                if (getRandom().nextInt(10) == 0) {
                    commandQueue.add(Pair(9, 0))
                }

                commandQueue.add(Pair(1, 36))
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(8, 0))
                commandQueue.add(Pair(6, 0))
            }

            // Appears at a random screen x facing a random direction and goes straight into the
            // step sequence.
            7 -> {
                actor.setWorldZ(routeGraph.getNode(spawnFrames.last()).position.coords[1])
                actor.setScreenX(RandomUtil.nextFloat(0f, landscapeView.viewWidth))
                this.direction = listOf(1, 2).random()
                resetPose()
                addWalkSteps()
            }

            else -> throw Exception("Unknown start type: $startType")
        }

        // resetPose is called again after super.onActivate, which comes after the per-type setup.
        super.onActivate()
        resetPose()
    }

    /**
     * Dispatches on state2 every frame; the per-frame idle check runs in states 1, 4, 1002 and
     * 1003.
     */
    override fun onUpdate(elapsed: Long) {
        super.onUpdate(elapsed)
        val dt = elapsed * 0.001f

        when (state2) {
            1 -> updateSteps(2)
            4 -> {
                applyForce(Vector2(0f), 6f, dt)
                updateSteps(2)
            }

            // A missing or completed turn clip ends the turn: the direction is reversed, the pose
            // reset, and state 3 entered.
            1000 -> {
                applyForce(Vector2(0f), 4f, dt)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    direction = NumberUtil.reverseDirection(this.direction)
                    resetPose()
                    setState(3)
                }
            }

            // Single steps advance track 0 by hand and keep the idle timers ticking.
            1002, 1003 -> {
                advanceTrack(0, dt)
                updateSteps(2)
            }

            1005 -> advanceTrack(2, dt)
            1006, 1007 -> advanceTrack(0, dt)
        }

        // Sync grandpa with horse movement
        grandpaBody?.let { grandpa ->
            grandpa.direction = actor.direction
            // The vehicle copies the horse's world position every frame, with worldZ one unit
            // lower.
            grandpa.worldX = actor.worldX
            grandpa.worldY = actor.worldY
            grandpa.worldZ = actor.worldZ - 1f

            (grandpa.body as? SpineBodyController)?.spine?.let { grandpaSpine ->
                val que = grandpaSpine.getState().getCurrent(0)
                // Keeps the vehicle's track-0 time equal to the horse's track-0 time while both
                // have a current entry.
                val horseQue = trackEntries[0]
                if (horseQue != null && que != null) {
                    que.setTrackTime(horseQue.getTrackTime())
                }
            }
        }
    }

    /**
     * Cart and sleigh types never refill, so they only carry out the commands queued in
     * onActivate.
     */
    override fun refillCommands() {
        if (isCartType()) {
            return
        }

        // After 120 of getElapsedTime(), a horse facing direction 1 first queues a turn, then
        // commands 9, 14 with node 32 or 22, and 5.
        if (getElapsedTime() > 120f) {
            if (direction == 1) {
                commandQueue.add(Pair(1000, 1))
            }

            commandQueue.add(Pair(9, 0))
            if (isSleighVariant) {
                commandQueue.add(Pair(14, 32))
            } else {
                commandQueue.add(Pair(14, 22))
            }
            commandQueue.add(Pair(5, 0))
            return
        }

        // Weights 2:1:1 give a 50% chance of wandering to another spawn node, 25% for a step
        // sequence, and 25% for kicks.
        when (WeightedPicker(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2)
            )
        ).pick()) {
            0 -> {
                val currentRouteNode = routeGraph.findNearest(
                    currentPosition, spawnFrames.toList()
                )

                var routeNode = currentRouteNode
                // Draws again until the target differs from the nearest spawn node; this ends
                // because spawnFrames holds at least two distinct ids.
                while (routeNode == currentRouteNode) {
                    routeNode = spawnFrames.random()
                }
                queueRouteNodes(currentRouteNode, routeNode)
                commandQueue.add(Pair(7, 0))
            }

            1 -> addWalkSteps()
            2 -> {
                // nextInt(1..3) includes both ends, so 1 to 3 extra kicks follow the first.
                commandQueue.add(Pair(1006, getRandom().nextInt(1..3)))
            }
        }
    }

    /**
     * Names the custom states for the verbose debug log in setState; any other number falls back
     * to the base names.
     */
    override fun describeState(i: Int): String {
        return when (i) {
            1000 -> "TURN"
            1005 -> "WALK_PASTURE_STOP"
            1002 -> "WALK_STEP1"
            1003 -> "WALK_STEP2"
            1006 -> "KICKS"
            1007 -> "WAVING"
            else -> super.describeState(i)
        }
    }
}
