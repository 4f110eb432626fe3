/*
 * Drives an animal's swim outing as a state machine layered over a base actor: onActivate queues a
 * full script of (command, argument) pairs, setState starts each step's animation and records its
 * target, and onUpdate moves the actor each frame and calls setState(3) when that step is done.
 * Two variants share the code: duckMode swims with physics forces and flips to turn, while the
 * other mode moves by direct position updates with dive, surface and idle steps. A rain event
 * replaces the queue with a shorter exit script. The splash sprites are looked up by name on every
 * access and every use is null-guarded, so missing effects only skip the visuals.
 */
package app.dog

import app.spine.ActorModel
import app.math.Vector2
import kotlin.math.roundToInt
import app.debug.DebugFlags
import app.debug.Log
import rs.lib.mp.spine.SpineObject
import app.walk.LandscapeController

class DuckSwimmingState internal constructor(script : AnimalBehavior, obj : ActorModel, private val duckMode : Boolean, private val mood : WoodcutterMood, variant : Int = 0) : GrandpaActor(DuckSwimmingState, script, obj, variant) {
    /**
     * Custom state ids sit at 2000 and above so setState can hand everything lower to the base
     * class. DUCK_KRYA has no entry in describeState, so its debug name comes from the base.
     */
    companion object {
        const val JUMP = 2000
        const val SURFACE = 2001
        const val IDLE = 2002
        const val SWIM = 2003
        const val DIVE = 2004
        const val COME_ASHORE = 2005
        const val TRY_WATER = 2007
        const val HOME_RUN_OUT = 2008
        const val DUCK_SET_MODE_RUN = 2010
        const val DUCK_SET_MODE_WALK = 2011
        const val DUCK_SWIM = 2012
        const val DUCK_SLIDE = 2013
        const val DUCK_FLIP = 2014
        const val DUCK_COME_ASHORE = 2015
        const val DUCK_SIT_BACK = 2016
        const val DUCK_KRYA = 2017
    }

    /**
     * Target world X of the current swim or slide step, and its signed distance from where the
     * step began; the sign of swimDelta picks the direction and the stop test.
     */
    private var targetX = 0f
    private var swimDelta = 0f
    private val splashSprite: ActorModel?
        get() {
            return container?.getChildByNameOrNull("splash") as? ActorModel
        }
    private val splashSpine: SpineObject?
        get() {
            return splashSprite?.body?.displayObject as? SpineObject
        }
    private val splashLoopSprite: ActorModel?
        get() {
            return container?.getChildByNameOrNull("splash_loop") as? ActorModel
        }
    private val splashLoopSpine: SpineObject?
        get() {
            return splashLoopSprite?.body?.displayObject as? SpineObject
        }
    /**
     * Playback speed for the swim animations, recomputed each frame in onUpdate from the mood
     * scale.
     */
    private var speedScale = 1f

    init {
        turnMode = 1
        // When rain fires, the remaining script is replaced at once instead of being allowed to
        // finish.
        rainEvent.add { buildScript() }
    }

    private fun buildScript() {
        // Once the actor is already climbing out, the queued exit is left as it is.
        if (listOf(COME_ASHORE, DUCK_COME_ASHORE).contains(this.state)) {
            return
        }
        commandQueue.clear()
        commandQueue.add(Pair(8, 0))
        // A jump or water test that is in progress is queued again so it can finish before the
        // exit steps.
        if (listOf(JUMP, TRY_WATER).contains(this.state)) {
            commandQueue.add(Pair(this.state, 0))
        }
        // JUMP counts as a water state here because it is at least JUMP and not in the exclusion
        // list. TRY_WATER is excluded, so a rain event during it skips the swim-back steps.
        if (listOf(4).contains(this.state) || this.state >= JUMP && !listOf(TRY_WATER, HOME_RUN_OUT, DUCK_SET_MODE_RUN, DUCK_SET_MODE_WALK).contains(this.state)) {
            if (duckMode) {
                // DUCK_FLIP with argument 0 faces direction 1, and then the duck swims to node
                // 18's X + 90 before getting out.
                commandQueue.add(Pair(DUCK_FLIP, 0))
                commandQueue.add(Pair(
                    DUCK_SWIM, 90))
                commandQueue.add(Pair(
                    DUCK_COME_ASHORE, 0))
            } else {
                // A diving actor only surfaces. One facing direction 2 dives and then surfaces,
                // which turns it to direction 1. SWIM 140 then targets node 18's X + 140 ×
                // 1.421875 = +199.0625.
                if (this.state == DIVE || this.state == 4) {
                    commandQueue.add(Pair(
                        SURFACE, 0))
                } else if (this.direction == 2) {
                    commandQueue.add(Pair(
                        DIVE, 0))
                    commandQueue.add(Pair(
                        SURFACE, 0))
                }

                commandQueue.add(Pair(SWIM, 140))
                commandQueue.add(Pair(IDLE, 500))
                commandQueue.add(Pair(COME_ASHORE, 0))
            }
        }

        // The closing commands match the tail of onActivate, so both scripts leave through the
        // same steps.
        commandQueue.add(Pair(
            1, 2))
        addCmd(1013)
        commandQueue.add(Pair(1006, 0))
        commandQueue.add(Pair(
            5, 0))
        // Ends the current step so that the rebuilt queue starts with its first command.
        setState(3)
    }

    override fun onPrepare() {
        super.onPrepare()
        // Loads the water effects ("splash", "splash_loop") unless the village has them already.
        // This is skipped when the screen is not a LandscapeController.
        val manager = ((landscapeView.screen) as? LandscapeController) ?: return
        if (splashSprite == null) manager.life.builder.loadWaterEffects()
    }

    override fun getHomeInAnimation(variant : Int) : Pair<String, String> {
        return if (duckMode) {
            Pair("duck/home_in", "open_home_in")
        } else super.getHomeInAnimation(variant)
    }

    override val homeOutAnimation : Pair<String, String> get() {
        return if (duckMode) {
            Pair("duck/home_out", "open_home_out")
        } else super.homeOutAnimation
    }

    /**
     * Only the four swim loops follow speedScale. For example, a mood scale of 0.5 gives 0.7 + 0.6
     * × 0.5 = 1.0.
     */
    override fun getTrackScale(trackIndex : Int, name : String) : Float {
        when (name) {
            "duck/swimming", "duck/swimming_idle", "swimming/swim", "duck/swimming_idle2"-> {
                return speedScale
            }

            else -> {
                return super.getTrackScale(trackIndex, name)
            }
        }
    }

    /**
     * With no animation on track 0 the speed is 0, and the quacking clip is slowed to 0.1.
     */
    override fun getAnimationSpeed() : Float {
        val animationName = spineObject.state.getCurrent(0)?.animationName
        return if (animationName != null) {
            if (animationName == "duck/krya_krya") {
                0.1f
            } else super.getAnimationSpeed()
        } else {
            0f
        }
    }

    /**
     * Custom states start at 2000, so anything below JUMP is handled by the base class. Every
     * custom state records state and stateArg before starting its animation.
     */
    override fun setState(fn : Int, arg : Int) {
        // Trace logging happens only when both the global debug flag and this actor's flag are
        // set.
        if (DebugFlags.enabled && this.isDebugEnabled) {
            Log.debug("===${actor.name}.setState(${describeState(fn)}, ${arg})")
        }
        if (fn < JUMP) {
            super.setState(fn, arg)
            return
        }
        state = fn
        stateArg = arg
        when (fn) {
            DIVE -> {
                playTrackAnimation(0, "swimming/dive", false)
            }
            SURFACE -> {
                // Argument 1 faces direction 2, and any other value faces direction 1. onActivate
                // uses this to alternate the facing between the two surfacings of each loop.
                this.direction = if (arg == 1) 2 else 1
                clearTracks()
                playTrackAnimation(0, "swimming/float", false)
            }
            IDLE -> {
                // stateTimer holds the idle time in milliseconds, and onUpdate counts it down.
                this.stateTimer = arg.toLong()
                playTrackAnimation(0, "swimming/idle", true)
            }
            SWIM -> {
                // The target is an offset from route node 18 scaled by 1.421875. For example, arg
                // 550 gives node X + 782.03125.
                targetX = routeGraph.getNode(18).position.data[0] + arg.toFloat() * 1.421875f
                swimDelta = targetX - actor.getWorldX()
                playTrackAnimation(0, "swimming/swim", true)
                // The looping splash starts at half alpha and follows the actor in onUpdate.
                splashLoopSpine?.setAnimation(0, "animation", true, false)
                splashLoopSpine?.setAlpha(0.5f)
                splashLoopSpine?.setVisible(true)
            }
            JUMP -> {
                val animationName = if (duckMode) "duck" else "swimming"
                val splashOffsetX : Float
                val splashDelayFrames : Int
                // The jump variant depends on whether the previous clip on track 0 was a run.
                // After a run the splash lands 150 units ahead after 35/30 ≈ 1.17 s; otherwise it
                // lands 180 ahead after 60/30 = 2 s.
                if (trackAnimations[0].contains("run")) {
                    playTrackAnimation(0, "${animationName}/jump_after_run", false)
                    splashOffsetX = 150f
                    splashDelayFrames = 35
                } else {
                    playTrackAnimation(0, "${animationName}/jump_water", false)
                    splashOffsetX = 180f
                    splashDelayFrames = 60
                }
                // Only the duck schedules its splash here. The other mode places its splash in
                // onUpdate when the jump clip completes.
                if (duckMode) {
                    splashSprite?.setWorldX(actor.getWorldX() + splashOffsetX)
                    splashSprite?.setWorldY(10f)
                    splashSprite?.setWorldZ(actor.getWorldZ() - 1f)
                    splashSpine?.state?.clearTrack(0)
                    splashSpine?.state?.addAnimation(0, "animation", false, splashDelayFrames / 30f)
                }
            }
            TRY_WATER -> {
                if (random.nextBoolean()) {
                    playTrackAnimation(0, "swimming/testing_water", false)
                } else {
                    playTrackAnimation(0, "swimming/testing_water2", false)
                }
            }
            COME_ASHORE -> {
                // The velocity X and Z slots (0 and 2) are overwritten from Vector2(0f) before the
                // exit clip starts.
                val stop = Vector2(0f)
                velocity.values[0] = stop.data[0]
                velocity.values[2] = stop.data[1]
                playTrackAnimation(0, "swimming/get_out_of_water", false)
                // The shake clip is queued behind the climb-out clip on the same track.
                playTrackAnimation(0, "swimming/shake_after_water", false, true)
            }
            DUCK_SWIM -> {
                // Duck targets are raw offsets from node 18 and do not use the 1.421875 factor of
                // SWIM.
                targetX = routeGraph.getNode(18).position.data[0] + arg.toFloat()
                swimDelta = targetX - actor.getWorldX()
                playTrackAnimation(0, "duck/swimming", true)
            }
            DUCK_SLIDE -> {
                targetX = routeGraph.getNode(18).position.data[0] + arg.toFloat()
                swimDelta = targetX - actor.getWorldX()
                playTrackAnimation(0, "duck/swimming_idle", true)
            }
            // If the duck already faces the requested way, the step ends at once through the base
            // setState(3, 0). Otherwise the step ends only through the listener chain below, since
            // onUpdate for DUCK_FLIP just damps motion.
            DUCK_FLIP -> {
                val dir = if (arg == 1) 2 else 1
                if (this.direction != dir) {
                    this.direction = dir
                    val entry = playTrackAnimation(0, "duck/rotation", false)
                    entry?.setListener(landscapeView.threadController, { _, event, _, _ ->
                        if (event == 3) {
                            clearTracks()
                            val rotationEntry = playTrackAnimation(0, "duck/rotation", false, false, true)
                            rotationEntry?.setMixDuration(0f)
                            rotationEntry?.setListener(landscapeView.threadController, { _, event2, _, _ ->
                                if (event2 == 3) {
                                    landscapeView.threadController.post { setState(3, 0) }
                                }
                            })
                        }
                    })
                    // This return skips the base setState, so the step stays open until the posted
                    // call runs.
                    return
                }
                super.setState(3, 0)
            }
            DUCK_COME_ASHORE -> {
                val stop = Vector2(0f)
                velocity.values[0] = stop.data[0]
                velocity.values[2] = stop.data[1]
                playTrackAnimation(0, "duck/get_out_of_water", false)
            }
            DUCK_SIT_BACK -> {
                targetX = routeGraph.getNode(18).position.data[0] + arg.toFloat()
                swimDelta = targetX - actor.getWorldX()
                playTrackAnimation(0, "duck/swimming_idle2", true)
            }
            DUCK_KRYA -> {
                playTrackAnimation(0, "duck/krya_krya", false)
            }
            // The actor is put at home node 2, at Y 0 and Z 457, and made opaque. The door
            // animation runs at defaultSpeed so that it matches the run-out.
            HOME_RUN_OUT -> {
                this.direction = 2
                clearTracks()
                val home = routeGraph.getNode(2).position
                actor.setWorldX(home.data[0])
                actor.setWorldY(0f)
                actor.setWorldZ(457f)
                this.spineObject.setAlpha(1f)
                playTrackAnimation(0, "home_out/home_out_run", false)
                this.doorSpineObject?.setAnimation(0, "open_home_out_run", false, false)?.setTimeScale(defaultSpeed)
            }
            // The gait switches take no frames: each one sets the override animation and ends the
            // step at once.
            DUCK_SET_MODE_RUN -> {
                this.spineObject.setAlpha(1f)
                this.switchToRun()
                setOverrideAnimation("duck/run")
                setState(3)
            }
            DUCK_SET_MODE_WALK -> {
                this.spineObject.setAlpha(1f)
                this.switchToWalk()
                setOverrideAnimation("duck/walk")
                setState(3)
            }
        }
    }

    /**
     * The float and home_out clips cut in with no blend, while swimming into idle blends for 0.5
     * s. The rules are checked in order, so the first match wins.
     */
    override fun getMixDuration(cur : String, next : String) : Float {
        if (next == "swimming/float") {
            return 0f
        } else if (next == "swimming/swim") {
            return 0.5f
        } else if (next == "swimming/run") {
            return 0.3f
        } else if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        } else if (next == "duck/swimming_idle2") {
            return 0.8f
        } else if (next.contains("home_out")) {
            return 0f
        }

        return super.getMixDuration(cur, next)
    }

    override fun hideActor() {
        super.hideActor()
        // The looping splash belongs to the container and not the actor, so it must be hidden as
        // well.
        splashLoopSpine?.setVisible(false)
    }

    override fun onActivate() {
        // The actor starts invisible (alpha 0) at home node 2, with Z 2 units past the node.
        val home = routeGraph.getNode(2).position
        actor.setWorldX(home.data[0])
        actor.setWorldZ(home.data[1] + 2f)
        spineObject.setAlpha(0f)
        commandQueue.add(Pair(
            1001, 0))
        commandQueue.add(Pair(
            1003, 0))
        // Bit 0 of the variant: start at the water spot instead of walking there
        if ((getVariant() and 1) != 0) {
            val water = routeGraph.getNode(18).position
            actor.setWorldX(water.data[0])
            actor.setWorldZ(water.data[1])
            this.direction = 2
        }
        // With mood maxed, the non-duck actor runs out of the house to node 18. The duck switches
        // to run mode for that walk and back to walk mode at the water.
        if (mood.isMoodMaxed()) {
            if (duckMode) {
                if ((getVariant() and 1) == 0) {
                    this.commandQueue.add(Pair(
                        1007, 0))
                    this.commandQueue.add(Pair(DUCK_SET_MODE_RUN, 0))
                    this.commandQueue.add(Pair(1, 18))
                }
                this.commandQueue.add(Pair(DUCK_SET_MODE_WALK, 0))
            } else {
                if ((getVariant() and 1) == 0) {
                    this.commandQueue.add(Pair(HOME_RUN_OUT, 0))
                    this.commandQueue.add(Pair(9, 0))
                    this.commandQueue.add(Pair(1, 18))
                }
                this.commandQueue.add(Pair(8, 0))
            }
        } else {
            if (duckMode) {
                if ((getVariant() and 1) == 0) {
                    this.commandQueue.add(Pair(1007, 0))
                    this.commandQueue.add(Pair(DUCK_SET_MODE_WALK, 0))
                    this.commandQueue.add(Pair(1, 18))
                }
                this.commandQueue.add(Pair(DUCK_SET_MODE_WALK, 0))
            } else {
                if ((getVariant() and 1) == 0) {
                    this.commandQueue.add(Pair(1007, 0))
                    // The firewood command is queued only on the walk to the water, and only when
                    // the mood says it is time.
                    if (mood.isTimeForFirewood()) {
                        this.commandQueue.add(Pair(1009, 0))
                    }
                    this.commandQueue.add(Pair(8, 0))
                    this.commandQueue.add(Pair(1, 18))
                }
                this.commandQueue.add(Pair(TRY_WATER, 0))
            }
        }
        this.commandQueue.add(Pair(JUMP, 0))
        // The number of loops follows the mood: a scale of 0.5 gives round(2.5) = 3, and 0 gives
        // 0, which is raised to 1. maxIdle runs from 6000 ms at fade factor 0 to 15000 ms at 1.
        // nextInt(4000, maxIdle) needs maxIdle above 4000, which holds for any non-negative fade
        // factor.
        val n = (mood.getMoodScale() * 5f).roundToInt().coerceAtLeast(1)
        val maxIdle = (mood.getFadeFactor() * 9000).toInt() + 6000
        var i = 0
        while (i < n) {
            if (duckMode) {
                // One duck pass swims out to +350, coasts toward +750 (sitting back adds a wait),
                // may quack, and flips. Passes other than the last then swim back to +450, coast
                // toward +200 and flip the other way.
                commandQueue.add(Pair(DUCK_SWIM, 350))
                if (random.nextBoolean()) {
                    commandQueue.add(Pair(DUCK_SLIDE, 750))
                } else {
                    commandQueue.add(Pair(DUCK_SIT_BACK, 750))
                    commandQueue.add(Pair(
                        4, random.nextInt(4000, maxIdle)))
                }
                if (random.nextBoolean()) {
                    commandQueue.add(Pair(DUCK_KRYA, 0))
                }
                commandQueue.add(Pair(DUCK_FLIP, 0))
                if (i < n - 1) {
                    commandQueue.add(Pair(DUCK_SWIM, 450))
                    if (random.nextBoolean()) {
                        commandQueue.add(Pair(DUCK_SLIDE, 200))
                    } else {
                        commandQueue.add(Pair(DUCK_SIT_BACK, 200))
                        commandQueue.add(Pair(
                            4, random.nextInt(4000, maxIdle)))
                    }

                    commandQueue.add(Pair(DUCK_FLIP, 1))
                } else {
                    // The last pass swims to +350 and then coasts to +90, which leaves the duck
                    // near node 18 before DUCK_COME_ASHORE.
                    commandQueue.add(Pair(DUCK_SWIM, 350))
                    commandQueue.add(Pair(DUCK_SLIDE, 90))
                }
            } else {
                // One non-duck pass waits 3–5 s in command 4, surfaces facing direction 2, idles
                // 1–5 s, swims to +782.03125 and dives. It then repeats the wait, surfaces facing
                // direction 1, idles, swims to +170.625 and dives.
                commandQueue.add(Pair(4, random.nextInt(
                    3000, 5000)))
                commandQueue.add(Pair(SURFACE, 1))
                commandQueue.add(Pair(IDLE, random.nextInt(1000, 5000)))
                commandQueue.add(Pair(SWIM, 550))
                commandQueue.add(Pair(DIVE, 0))
                commandQueue.add(Pair(4, random.nextInt(
                    3000, 5000)))
                commandQueue.add(Pair(SURFACE, 0))
                commandQueue.add(Pair(IDLE, random.nextInt(1000, 5000)))
                commandQueue.add(Pair(SWIM, 120))
                commandQueue.add(Pair(DIVE, 0))
            }
            ++i
        }
        if (duckMode) {
            commandQueue.add(Pair(DUCK_COME_ASHORE, 0))
        } else {
            commandQueue.add(Pair(4, 500))
            commandQueue.add(Pair(SURFACE, 0))
            commandQueue.add(Pair(COME_ASHORE, 0))
        }
        commandQueue.add(Pair(
            1, 2))
        addCmd(1013)
        commandQueue.add(Pair(1006, 0))
        commandQueue.add(Pair(
            5, 0))
        // The whole queue is filled before the base activation runs.
        super.onActivate()
    }

    override fun onUpdate(dt : Long) {
        super.onUpdate(dt)
        // dt arrives in milliseconds, and dt2 is the same step in seconds for the force and motion
        // formulas.
        val dt2 = dt * 0.001f
        speedScale = 0.7f + 0.59999996f * mood.getMoodScale()
        when (this.state) {
            JUMP -> {
                if (duckMode) {
                    // During the jump the duck is pushed forward at walkSpeed × speedMultiplier.
                    // The other mode applies a zero force.
                    applyForce(Vector2(walkSpeed * speedMultiplier, 0f), 2.0f, dt2)
                } else {
                    applyForce(Vector2(0f), 2.0f, dt2)
                }
                val track = trackEntries[0]
                if (track == null || track.isComplete) {
                    if (!duckMode) {
                        // The non-duck actor is moved 149.29688 units forward once the jump clip
                        // ends, and the splash is played at the new position.
                        actor.setWorldX(actor.getWorldX() + 149.29688f)
                        splashSprite?.setWorldX(actor.getWorldX())
                        splashSprite?.setWorldY(10f)
                        splashSprite?.setWorldZ(actor.getWorldZ())
                        splashSpine?.setAnimation(0, "animation", false, false)
                    }
                    setState(3)
                }
            }
            SURFACE, DIVE, TRY_WATER -> {
                // The looping splash is kept invisible while the actor is under or at the edge of
                // the water.
                splashLoopSpine?.setAlpha(0f)
                val track = trackEntries[0]
                if (track == null || track.isComplete) {
                    setState(3)
                }
            }
            IDLE -> {
                // Each frame removes at most 50 ms from the timer, so a long frame cannot skip the
                // idle. IDLE 500 lasts at least 10 updates.
                stateTimer = stateTimer - Math.min(50L, dt)
                if (stateTimer <= 0L) {
                    setState(3)
                }
            }
            SWIM -> {
                // Swimming moves the actor directly by 50 × 1.421875 = 71.09375 units per second ×
                // speedMultiplier. The loop splash trails 35 × 1.421875 = 49.765625 units behind
                // the actor.
                actor.setWorldX(actor.getWorldX() + Math.signum(swimDelta) * dt2 * 50f * 1.421875f * speedMultiplier)
                splashLoopSprite?.setWorldX(actor.getWorldX() - Math.signum(swimDelta) * 35f * 1.421875f)
                splashLoopSprite?.setWorldZ(actor.getWorldZ())
                if (swimDelta > 0f && actor.getWorldX() >= targetX) {
                    setState(3)
                    splashLoopSpine?.setVisible(false)
                } else if (swimDelta < 0f && actor.getWorldX() <= targetX) {
                    setState(3)
                    splashLoopSpine?.setAlpha(0f)
                }
            }
            COME_ASHORE -> {
                // The actor moves back 46.921875 units per second only while the climb-out clip is
                // current; during the queued shake it stays still. A missing track entry does not
                // end this state.
                if (spineObject.state.getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                    actor.setWorldX(actor.getWorldX() - dt2 * 33f * 1.421875f)
                }
                val track = trackEntries[0]
                if (track != null && track.isComplete) {
                    setState(3)
                }
            }
            DUCK_SWIM -> {
                // The duck is driven by a force of 2.5 × speedMultiplier toward the target, and
                // the step ends once the target X is reached or passed in the swim direction.
                applyForce(Vector2(speedMultiplier * 2.5f * Math.signum(swimDelta), 0f), 2f, dt2)
                if (swimDelta > 0f && actor.getWorldX() >= targetX) {
                    setState(3)
                }
                else if (swimDelta < 0f && actor.getWorldX() <= targetX) {
                    setState(3)
                }
            }
            DUCK_SLIDE -> {
                applyForce(Vector2(0f), 0.3f, dt2)
                // With zero force the duck coasts. The step ends at the target, or earlier once
                // its X speed drops below 0.1, so a slide toward +750 may stop short.
                if (swimDelta > 0f && actor.getWorldX() >= targetX || swimDelta < 0f && actor.getWorldX() <= targetX || Math.abs(velocity.values[0]) < 0.1f) {
                    setState(3)
                }
            }
            DUCK_COME_ASHORE -> {
                if (spineObject.state.getCurrent(0)?.animationName == "duck/get_out_of_water") {
                    // This is the same backward shift as COME_ASHORE but without the 1.421875
                    // factor, so it moves 33 units per second.
                    actor.setWorldX(actor.getWorldX() - dt2 * 33f)
                }
                val track = trackEntries[0]
                if (track != null && track.isComplete) {
                    setState(3)
                }
            }
            DUCK_FLIP -> {
                // The flip only damps motion here, and the listeners set in setState end it.
                applyForce(Vector2(0f), 0.2f, dt2)
            }
            DUCK_SIT_BACK -> {
                applyForce(Vector2(0f), 0.3f, dt2)
                if (swimDelta > 0f && actor.getWorldX() >= targetX || swimDelta < 0f && actor.getWorldX() <= targetX || Math.abs(velocity.values[0]) < 0.1f) {
                    setState(3)
                }
            }
            DUCK_KRYA -> {
                // The lower damping applies only inside this call and is restored afterwards, so
                // other states keep the normal value.
                val dmp = damping
                damping = 0.2f
                simpleStateUpdateWaitTrack(0, dt2)
                damping = dmp
            }
            HOME_RUN_OUT -> {
                val track = trackEntries[0]
                if (track == null) {
                    setState(3)
                } else {
                    // After 1 s of the run-out, Z moves from 457 to 455. The step ends 0.6 s
                    // before the clip ends; for example, a 2 s clip ends the step once trackTime
                    // passes 1.4.
                    if (track.trackTime > 1f) {
                        actor.setWorldZ(455f)
                    }
                    val duration = track.trackTime + track.trackRemainingTime
                    if (track.isComplete || track.trackTime > duration - 0.6f) {
                        setState(3)
                    }
                }
            }
        }
    }

    /**
     * These names are used only in the debug trace written by setState.
     */
    override fun describeState(fn : Int) : String {
        return when (fn) {
            DIVE -> "DIVE"
            SURFACE -> "SURFACE"
            IDLE -> "IDLE"
            SWIM -> "SWIM"
            JUMP -> "JUMP"
            TRY_WATER -> "TRY_WATER"
            COME_ASHORE -> "COME_ASHORE"
            DUCK_SWIM -> "DUCK_SWIM"
            DUCK_SLIDE -> "DUCK_SLIDE"
            DUCK_FLIP -> "DUCK_FLIP"
            DUCK_COME_ASHORE -> "DUCK_COME_ASHORE"
            DUCK_SIT_BACK -> "DUCK_SIT_BACK"
            HOME_RUN_OUT -> "HOME_RUN_OUT"
            DUCK_SET_MODE_RUN -> "DUCK_SET_MODE_RUN"
            DUCK_SET_MODE_WALK -> "DUCK_SET_MODE_WALK"
            else -> super.describeState(fn)
        }
    }

    /**
     * The empty override means this class adds no commands when asked to refill, so the script
     * comes only from onActivate or buildScript.
     */
    override fun refillCommands() {}
}
