/*
 * Drives a walking Spine character whose body plays on track 0 while tracks 1 and 2 carry hand
 * overlays for held items, and a separate door skeleton (plus an optional pig) is kept in step
 * during home-in and home-out scenes. Every body clip started on track 0 goes through
 * playTrackAnimation, which derives the matching hand clip per held hand or stops that hand track.
 * Direction changes mirror attachments, hand clips and handsHeld together, and handState, set in
 * attachItemToHand, picks which hand-clip family resolveSeparatedAnimation uses. States at or
 * above 1000 are handled in setState2 on entry and in onUpdate per frame, and most of them hand
 * back to state 3 when their clip or door clip finishes.
 */
package app.dog

import app.spine.ActorModel
import app.walk.WalkingSpineActor
import app.spine.ActorBuilder
import app.math.Vector2
import kotlin.math.exp
import app.debug.DebugFlags
import app.debug.Log
import app.walk.stateRaw
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The low bit of variant decides in onActivate whether the actor starts visible in place or hidden
 * at node 2, and script only supplies the season id for the default skin.
 */
sealed class GrandpaActor(id: Any, private val script: AnimalBehavior?, skeletonCreature: ActorModel, private val variant: Int) : WalkingSpineActor(id, skeletonCreature) {
    /**
     * When set, this clip replaces every walk choice in getWalkAnimation and is matched by name in
     * getAnimationSpeed and getTrackScale.
     */
    private var overrideAnimation: String? = null
    /**
     * Read by homeOutAnimation: 1 picks the happy exit, 2 the sad one, and any other value the
     * plain one.
     */
    private var outState: Int = 0
    /**
     * True only while onDirectionChanged restarts hand clips, so getMixDuration returns 0 and the
     * mirrored clips snap in without blending.
     */
    private var changingDirection = false
    /**
     * 0 means one item per hand, 2 means the centre grip (or both hands loaded in mode 0), and
     * other values come straight from the mode passed to attachItemToHand.
     */
    private var handState: Int = 0
    /**
     * When true, onDirectionChanged returns at once, so attachments and hand clips keep their side
     * on turns.
     */
    private var changeBlocked = false
    /**
     * Returned as defaultSpeed and used as the time scale for door, pig and rotation entries.
     */
    private val animationScale = 1.3f
    private val rotationScale = 1f
    /**
     * Home-in track time up to which onUpdate still blends the actor toward node 2; playHomeIn
     * sets it to 3 for the direct variant and 1 otherwise.
     */
    private var fadeTime = 1f
    /**
     * Home-out track time after which onUpdate pins worldZ to 455; setExitTime lets subclasses
     * move it.
     */
    private var exitTime = 1f
    /**
     * Index 0 is the hand on slot object_l and track 1, index 1 the hand on object_r and track 2.
     */
    private val handsHeld = arrayOf(false, false)
    /**
     * Captured once at construction, so a pig created later on the view is not seen through this
     * field.
     */
    private val pigCreature: ActorModel? = villageView?.extraActor

    init {
        turnRate = 50f
        walkSpeed = 2.2f
        runSpeed = 5f
        minAccel = 49.765625f
        maxAccel = 20f
        // Runs after the speed fields are set so the initial walk setup uses these values.
        switchToWalk()
    }

    /**
     * The first matching rule wins, so the order of checks below is part of the result.
     */
    override fun getAnimationSpeed(): Float {
            // With nothing on track 0, or an entry without a name, the actor reports zero speed.
            val e = spineObject.state.getCurrent(0) ?: return 0f
            val name = e.animationName ?: return 0f
            if (name.startsWith("rotation_walk") || name.startsWith("separated_animation/separated_rotation_")) {
                return walkSpeed * speedMultiplier
            }
            // An override clip ending in "run" moves at runSpeed without the multiplier, any other
            // override at the scaled walk speed.
            if (name == overrideAnimation) {
                if (name.endsWith("run")) {
                    return runSpeed
                } else {
                    return walkSpeed * speedMultiplier
                }
            }
            if (name.startsWith("separated_animation/separated_walk")) {
                return walkSpeed * speedMultiplier
            }
            // Fraction of the clip played; trackDuration is used as the divisor with no zero
            // check.
            val t = e.trackTime / e.trackDuration
            var result = 0f
            when (name) {
                "separated_animation/separated_rotation/leg", "rotation/rotation", "walk/walk_finish" -> result = 0f
                "rotation/rotation_45", "rotation/rotation_from_45" -> result = Math.abs(t - 0.5f) * 2
                else -> return super.getAnimationSpeed()
            }
            return result
        }

    protected fun loadUmbrella() {
        // Builds the umbrella skeleton with default animation "animation" at scale 1; it joins the
        // stage once ready.
        loadSkeleton("umbrella", "animation", 1f)
    }

    /**
     * Empties all three item slots whatever the name, but removes only the named entry from
     * attachments, and marks both hands empty so later body clips stop deriving hand overlays.
     */
    fun removeItem(itemName: String) {
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        handsHeld[0] = false
        handsHeld[1] = false
    }

    override val defaultSpeed: Float
        get() = animationScale

    fun setOutState(outState: Int) {
        this.outState = outState
    }

    protected fun setExitTime(value: Float) {
        this.exitTime = value
    }

    protected fun setOverrideAnimation(value: String?) {
        this.overrideAnimation = value
    }

    fun resetColorTransform() {
        // The array is handed to the landscape context along with the actor's distance before it
        // is applied, so the result depends on that distance and not only on the literal values.
        val matrix = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        landscapeView.context.apply(matrix, actor.distanceMeters)
        spineObject.setColorTransform(matrix)
        spineObject.applyColorTransform()
    }

    override fun hideActor() {
        super.hideActor()
        // Hiding drops the umbrella and clears any colour transform so the next appearance starts
        // without them.
        removeItem("umbrella")
        resetColorTransform()
    }

    override fun onPrepare() {
        super.onPrepare()
        val view = villageView
        if (view != null) {
            val pig = view.extraActor
            if (pig != null) {
                // The pig joins the content container only once loaded and only if the view has
                // not been disposed in the meantime.
                pig.whenReady {
                    if (!view.isDisposed) {
                        pig.name = "pig"
                        view.contentContainer.addChild(pig)
                    }
                }
            }
        }
    }

    private fun findDoorCreature(): ActorModel? {
        // Looks the door up by the name "door" on every call, so it returns null until a child of
        // that name exists and is an ActorModel.
        return container?.getChildByNameOrNull("door")?.let { (it as? ActorModel) }
    }

    override fun onDirectionChanged() {
        // A centre-held item (handState 2) has no side to swap, so nothing is mirrored.
        if (handState == 2 || changeBlocked) {
            return
        }
        if (DebugFlags.enabled && isDebugEnabled) Log.debug("===${actor.name}.onChangeDirection()")

        // reattach item when direction is changing
        for (attachment in attachments.values) {
            val oldSlot = attachment.slot

            // Only items whose slot and bone name the same hand are moved to the other hand;
            // anything else, such as a centre item, is left in place.
            if (attachment.slot == "object_l" && attachment.bone == "object_l") {
                attachment.slot = "object_r"
                attachment.bone = "object_r"
            } else if (attachment.slot == "object_r" && attachment.bone == "object_r") {
                attachment.slot = "object_l"
                attachment.bone = "object_l"
            } else
                continue

            if (DebugFlags.enabled && isDebugEnabled) Log.debug("===${actor.name}.attachItemToHand(slot=${attachment.slot} bone=${attachment.bone} angle=${attachment.angBias})")

            // An attachment without a loaded object has its slot names swapped but is not
            // re-attached until later.
            val obj = attachment.obj ?: continue

            spineObject.removeSkeletonFromSlot(oldSlot)
            spineObject.attachSkeletonToSlot(attachment.slot, attachment.bone, attachment.mass, attachment.scale, attachment.angBias, attachment.sx, attachment.sy, attachment.x, attachment.y, attachment.mixDuration, attachment.discardSlot, obj)
        }

        // change animations localized to hand during direction change
        val handAnimations = arrayOf(trackAnimations[2], trackAnimations[1])
        for (i in 0..1) {
            // A placeholder keeps the first swap from being undone by the second, e.g.
            // "hand_carry_left_to_right" becomes "hand_carry_right_to_left".
            handAnimations[i] = handAnimations[i].replace("left", "__temporary123__").replace("right", "left").replace("__temporary123__", "right")
        }

        changingDirection = true

        // if item is attached then stop hand animations
        for (i in 0..1) {
            if (handsHeld[i]) {
                // Hand tracks are stopped with zero mix before handsHeld is swapped, so each stop
                // hits the track that held the old clip.
                stopTrack(i + 1, 0f)
            }
        }

        // Swaps the two flags in one expression: the also block writes the old left value into the
        // right before the right value is stored on the left.
        handsHeld[0] = handsHeld[1].also { handsHeld[1] = handsHeld[0] }

        // start hand animations again
        for (i in 0..1) {
            if (handsHeld[i])
                // Swap clips (ending "left_to_right" or "right_to_left") play once and restart,
                // the others loop without restarting.
                playTrackAnimation(i + 1, handAnimations[i], !isHandSwap(handAnimations[i]), false, isHandSwap(handAnimations[i]))
        }

        changingDirection = false
    }

    /**
     * Returns the body clip for leaving home and the door clip that goes with it; subclasses may
     * replace the choice.
     */
    protected open val homeOutAnimation: Pair<String, String>
        get() {
            var anim: String
            when (outState) {
                1 -> anim = homeOutAnimations[0]
                2 -> anim = homeOutAnimations[1]
                else -> anim = homeOutAnimations[2]
            }

            // A skeleton without the chosen exit clip falls back to "home_out", which matches none
            // of the array entries, so the door then keeps "open_home_out".
            if (!spineObject.state.hasAnimation(anim)) {
                anim = "home_out"
            }

            // Example: outState 1 gives "home_out/homeout_happy" with "open_home_out_happy" if the
            // door has that clip, otherwise "open_home_out".
            var anim2 = "open_home_out"
            if (anim == homeOutAnimations[0]) {
                anim2 = "open_home_out_happy"
            } else if (anim == homeOutAnimations[1]) {
                anim2 = "open_home_out_sad"
            }

            var hasErrorAnim2 = false
            val door = doorSpineObject
            if (door != null) {
                val doorState = door.state
                // With no door, or a door with no state, anim2 is returned unchecked.
                if (doorState != null) {
                    if (!doorState.hasAnimation(anim2)) {
                        anim2 = "open_home_out"
                        hasErrorAnim2 = true
                    }
                }
            }

            return Pair(anim, if (hasErrorAnim2) "open_home_out" else anim2)
        }

    /**
     * Every body clip on track 0 also restarts or stops both hand tracks, so hand overlays always
     * follow the body; the entry returned is the body one.
     */
    override fun playTrackAnimation(trackIndex: Int, name: String, loop: Boolean, checkExists: Boolean, restart: Boolean): SpineTrackEntry? {
        val e = super.playTrackAnimation(trackIndex, name, loop, checkExists, restart)
        if (trackIndex == 0) {
            for (i in 0..1) {
                val n = resolveSeparatedAnimation(name, i)
                // An empty name means that hand holds nothing or has no overlay for this clip, so
                // its track fades out over 0.2.
                if (n != "") {
                    super.playTrackAnimation(i + 1, n, loop, checkExists, restart)
                } else {
                    stopTrack(i + 1, 0.2f)
                }
            }
        }
        return e
    }

    protected val doorSpineObject: SpineObject?
        get() {
            // Walks door actor, body and display object each time; any missing link or a display
            // object that is not a SpineObject yields null.
            val container = findDoorCreature()
            val skeleton = container?.body
            val obj = skeleton?.displayObject
            return obj as? SpineObject
        }

    private val pigSpineObject: SpineObject?
        get() {
            // Goes through the pig captured at construction, so it stays null if there was no pig
            // then.
            val skeleton = pigCreature
            val container = skeleton?.body
            val obj = container?.displayObject
            return obj as? SpineObject
        }

    private val isHandCarrying: Boolean
        get() {
            return handsHeld[0] || handsHeld[1]
        }

    protected fun getVariant(): Int {
        return variant
    }

    override fun onUpdate(dtMs: Long) {
        super.onUpdate(dtMs)

        // Milliseconds to seconds, used by the easing and by playAndWait.
        val dt = dtMs / 1000f
        when (state) {
            1, 10, 11 -> {
                // Only the route-graph nodes 2 and 34 get this treatment while in states 1, 10 or
                // 11.
                val nodeId = currentCmd.second
                if (nodeId == 2 || nodeId == 34) {
                    val snode = routeGraph.getNode(nodeId).position
                    // The node's second coordinate is its depth; nodes at 0.1 or less are skipped.
                    if (snode.values[1] > 0.1f) {
                        if (actor.worldZ > snode.values[1]) {
                            velocity.values[2] = 0f
                            // Eases depth toward the node instead of jumping: at dt = 0.016 the
                            // factor is exp(−0.16) ≈ 0.85, so a gap of 5 shrinks to about 4.26 in
                            // one frame, and vertical velocity is zeroed so the walker does not
                            // undo it.
                            actor.worldZ = snode.values[1] + (actor.worldZ - snode.values[1]) * exp((-dt * 10).toDouble()).toFloat()
                        }
                    }
                }
            }
            1013 -> {
                val current = doorSpineObject?.state?.getCurrent(0)
                val animationName = current?.animationName
                // Waits while the door is playing anything other than a completed "idle"; with no
                // door entry at all it moves on to state 3 at once.
                if (current != null && animationName != null && (animationName != "idle" || !current.isComplete)) {
                    return
                }
                setState2(3)
            }
            1010 -> {
                // Once the opening clip has been waited out, the umbrella goes on slot object_l
                // via mode 0 with scale 0 and bias 0.93.
                playAndWait(0, dt) {
                    attachItemToHand(0, 0, "umbrella", 0f, 0.93f)
                }
            }
            1009, 1011 -> {
                playAndWait(0, dt)
            }
            1006 -> {
                // The home-in entry may be missing, for example when its clip failed to play. In
                // that case the actor is hidden and returns to state 3 immediately.
                val homeIn = trackEntries[0]
                if (homeIn == null) {
                    spineObject.setAlpha(0f)
                    pigCreature?.isVisible = false
                    setState2(3)
                    return
                }
                val animationName = homeIn.animationName
                var fadeAlpha = 0f
                // The blend only runs while a home-in clip is on track 0; any other clip leaves
                // fadeAlpha at 0 so the position is not pulled.
                if (animationName in homeInAnimations + getHomeInAnimation().first) {
                    fadeAlpha = homeIn.trackTime
                }
                // fadeAlpha is the raw track time, so each frame moves the actor that fraction of
                // the remaining gap toward node 2, e.g. at time 0.25 a quarter of it, and velocity
                // is scaled by the same amount.
                if (fadeAlpha <= fadeTime) {
                    val node10Position = routeGraph.getNode(2).position
                    val worldX = actor.worldX
                    actor.worldX = worldX + (node10Position.values[0] - worldX) * fadeAlpha
                    val worldZ = actor.worldZ
                    actor.worldZ = worldZ + (node10Position.values[1] - worldZ) * fadeAlpha
                    velocity = velocity.mul(1f - fadeAlpha)
                } else {
                    // Past fadeTime depth is fixed at 457, the same value setState2 uses to start
                    // a home-out.
                    actor.worldZ = 457f
                }

                // Completion hides both the actor and the pig before returning to state 3.
                if (homeIn.isComplete) {
                    spineObject.setAlpha(0f)
                    pigCreature?.isVisible = false
                    setState2(3)
                }
            }
            1007 -> {
                val walkOut = trackEntries[0]
                // Without an exit entry the state ends at once.
                if (walkOut == null) {
                    setState2(3)
                    return
                }

                if (walkOut.trackTime > exitTime) {
                    actor.worldZ = 455f
                }

                val totalTime = walkOut.trackDuration
                // The exit ends 0.6 before the clip's end, e.g. at track time 2.4 for a 3-second
                // clip, and depth is set to 455 as it does.
                if (walkOut.isComplete || walkOut.trackTime > totalTime - 0.6f) {
                    actor.worldZ = 455f
                    setState2(3)
                }
            }
        }
    }

    override fun moveToNode(nodeId: Int): Boolean {
        // Skeletons without "rotation/rotation" use the base movement; the rest of this method
        // relies on rotation clips.
        if (!spineObject.state.hasAnimation("rotation/rotation")) {
            return super.moveToNode(nodeId)
        }

        spineObject.setAlpha(1f)
        lastPosition = Vector2(actor.worldX, actor.worldZ)
        val node2Position = routeGraph.getNode(nodeId).position
        val dst = node2Position.add(moveOffset)
        // The move is measured in image space so left/right and front/back follow what is drawn on
        // screen.
        val moveVector = toImageSpaceFrom(lastPosition, dst)
        val moveRotation = moveVector.normalized()
        // "Front" includes a small band above horizontal: any normalized y above −0.1 counts as
        // moving toward the viewer.
        val moveAngle = moveRotation.values[1] > -0.1f
        // radians to degrees
        val moveAngleClock = moveRotation.angle() * 57.29578f
        // A positive image-space x faces direction 2, anything else (including a purely vertical
        // move) direction 1.
        val direction2 = if (moveVector.values[0] > 0f) 2 else 1

        if (direction != direction2) {
            direction = direction2
            val rotationAnimation = getRotationAnimation(trackAnimations[0], moveAngle)
            // The front rotation is only used when no override clip is set; otherwise the back
            // rotation path below is taken.
            if (rotationAnimation != null && overrideAnimation == null) {
                val walkAnimation = getWalkAnimation(moveAngleClock, moveAngle)
                playAnimationThen(rotationAnimation, walkAnimation, moveAngle) {
                    playTrackAnimation(0, walkAnimation, true, true)
                }
            } else {
                val rotationAnimation2 = getRotationAnimation(trackAnimations[0], !moveAngle)
                val walkAnimation = getWalkAnimation(moveAngleClock, moveAngle)
                val transition = getTransitionAnimation(trackAnimations[0], walkAnimation)
                if (rotationAnimation2 != null) {
                    // Passing "walk/walk" with the opposite facing lets playAnimationThen chain a
                    // second rotation when one exists for that facing.
                    playAnimationThen(rotationAnimation2, "walk/walk", !moveAngle) {
                        if (transition != null) {
                            playTrackAnimation(0, transition, false, false)
                            playTrackAnimation(0, walkAnimation, true, true)
                        } else {
                            playTrackAnimation(0, walkAnimation, true, true)
                        }
                    }
                } else {
                    Log.warning("=== " + actor.name + ": no smooth transition from \"" + trackAnimations[0] + "\" to \"" + walkAnimation + "\". Animation can look weird")
                    // With no rotation clip available the turn is a hard cut to the new walk.
                    clearTrack()
                    if (transition != null) {
                        playTrackAnimation(0, transition, false, false)
                        playTrackAnimation(0, walkAnimation, true, true)
                    } else {
                        if (walkAnimation == "walk/walk") {
                            // A plain walk without a transition gets its start clip first, queued
                            // ahead of the loop.
                            playTrackAnimation(0, "walk/walk_start", false, true)
                        }
                        playTrackAnimation(0, walkAnimation, true, true)
                    }
                }
            }
        } else {
            // Same facing: no rotation, only a transition between walk angles when the table has
            // one.
            clearTrack()
            val walkAnimation = getWalkAnimation(moveAngleClock, moveAngle)
            val transition = getTransitionAnimation(trackAnimations[0], walkAnimation)
            if (transition != null) {
                playTrackAnimation(0, transition, false, false)
                playTrackAnimation(0, walkAnimation, true, true)
            } else {
                playTrackAnimation(0, walkAnimation, true, true)
            }
        }
        return true
    }

    override fun onActivate() {
        // Odd variants become visible where they stand; even ones start hidden at node 2, 2 units
        // deeper, e.g. variant 3 is visible and variant 4 hidden.
        if ((variant and 1) != 0) {
            spineObject.setAlpha(1f)
        } else {
            val node2 = routeGraph.findNode(2)
            if (node2 != null) {
                actor.worldX = node2.position.values[0]
                actor.worldZ = node2.position.values[1] + 2f
            }
            spineObject.setAlpha(0f)
        }
        // Base activation runs after the position and alpha are set so it starts from them.
        super.onActivate()
    }

    /**
     * other is the move angle in degrees and front the facing; e.g. 45° toward the viewer gives
     * "walk/diagonal_walk_45", 70° away gives "walk/walk_back", when action is "walk".
     */
    protected open fun getWalkAnimation(other: Float, front: Boolean): String {
        if (overrideAnimation != null) return checkNotNull(overrideAnimation)

        // Running has a single clip regardless of angle.
        if (action == "run") {
            return "${action}/run"
        }

        return if (front) {
            when {
                other < 20f -> "${action}/$action"
                other < 60f -> "${action}/diagonal_walk_45"
                else -> "${action}/walk_face"
            }
        } else {
            when {
                other < 20f -> "${action}/$action"
                other < 60f -> "${action}/diagonal_walk_from_45"
                else -> "${action}/walk_back"
            }
        }
    }

    /**
     * Maps a body animation to the path of the hand overlay for the given hand track, based on
     * handState: 0 means one item per hand, 2 means both hands hold one item at the centre, and
     * any other value uses the lowered pose for the right hand (index 1) only.
     */
    private fun resolveSeparatedAnimation(animation: String, trackIndex: Int): String {
        var result = ""
        // A hand with nothing in it gets no overlay, whatever the body plays.
        if (!handsHeld[trackIndex]) return result

        // work out by hand state and track index
        var handNormal: String
        when (handState) {
            // Example: handState 0 on track index 0 for "walk/walk" gives
            // "separated_animation/separated_walk/hand_carry_left" through the prefix table below.
            0 -> handNormal = if (trackIndex == 0) "hand_carry_left" else "hand_carry_right"
            2 -> handNormal = if (trackIndex == 0) "hand_carry" else ""
            else -> handNormal = if (trackIndex == 1) "hand_lowered_right" else ""
        }

        // work out by hand state and track index
        var handSpecial: String
        when (handState) {
            // Only the three rotation clips use these swap variants; every other body clip uses
            // the normal pose.
            0 -> handSpecial = if (trackIndex == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            2 -> handSpecial = if (trackIndex == 0) "hand_carry" else ""
            else -> handSpecial = if (trackIndex == 1) "hand_lowered_right" else ""
        }

        // In the centre and lowered states, the other hand has no hand animation, so it stays empty.
        if (handNormal == "" && handSpecial == "") return result

        var hand = ""

        // Start and finish clips share the plain walk overlay, since they have no prefix of their
        // own.
        if (animation == "walk/walk_start" || animation == "walk/walk_finish") {
            hand = handNormal
            result = "separated_animation/separated_walk/$hand"
        } else if (animation == homeInAnimations[0]) {
            hand = handNormal
            result = "separated_animation/separated_home_in_scene/$hand"
        } else if (animation == homeInAnimations[1] || animation == homeInAnimations[2]) {
            hand = handNormal
            result = "separated_animation/separated_home_in_direct/$hand"
        } else if (animation == homeOutAnimations[0] || animation == homeOutAnimations[1] || animation == homeOutAnimations[2]) {
            hand = handNormal
            result = "separated_animation/separated_walk/$hand"
        } else if (animation == "rotation/rotation") {
            result = "separated_animation/separated_rotation/$handSpecial"
        } else if (animation == "rotation/rotation_45") {
            result = "separated_animation/separated_rotation_45/$handSpecial"
        } else if (animation == "rotation/rotation_from_45") {
            result = "separated_animation/separated_rotation_from_45/$handSpecial"
        } else {
            // Any other clip gets an overlay only if the prefix table knows it; otherwise the
            // result stays empty and the hand track is stopped.
            val p = getSeparatedAnimationPrefix(animation)
            if (p != null) {
                hand = handNormal
                result = "$p$hand"
            }
        }

        return result
    }

    /**
     * Maps a body clip to its folder of hand and leg overlays, returning null for clips that have
     * no separated version.
     */
    private fun getSeparatedAnimationPrefix(animation: String): String? {

        var p: String? = null

        if (animation == "walk/walk") {
            p = "separated_animation/separated_walk/"
        } else if (animation == homeInAnimations[0]) {
            p = "separated_animation/separated_home_in_scene/"
        } else if (animation == homeInAnimations[1]) {
            p = "separated_animation/separated_home_in_direct/"
        } else if (animation == "walk/diagonal_walk_45") {
            p = "separated_animation/separated_walk_45/"
        } else if (animation == "walk/walk_face") {
            p = "separated_animation/separated_walk_90/"
        } else if (animation == "walk/diagonal_walk_from_45") {
            p = "separated_animation/separated_walk_back45/"
        } else if (animation == "walk/walk_back") {
            p = "separated_animation/separated_walk_back90/"
        } else if (animation == "rotation/rotation") {
            p = "separated_animation/separated_rotation/"
        } else if (animation == "rotation/rotation_45") {
            p = "separated_animation/separated_rotation_45/"
        } else if (animation == "rotation/rotation_from_45") {
            p = "separated_animation/separated_rotation_from_45/"
        } else if (animation == "rotation_walk/0_to_45") {
            p = "separated_animation/separated_rotation_0_to_45/"
        } else if (animation == "rotation_walk/0_to_back45") {
            p = "separated_animation/separated_rotation_0_to_back45/"
        } else if (animation == "rotation_walk/45_to_0") {
            p = "separated_animation/separated_rotation_45_to_0/"
        } else if (animation == "rotation_walk/45_to_90") {
            p = "separated_animation/separated_rotation_45_to_90/"
        } else if (animation == "rotation_walk/90_to_45") {
            p = "separated_animation/separated_rotation_90_to_45/"
        } else if (animation == "rotation_walk/back45_to_back90") {
            p = "separated_animation/separated_rotation_back45_to_back90/"
        } else if (animation == "rotation_walk/back45_to_0") {
            p = "separated_animation/separated_rotation_back45_to_0/"
        } else if (animation == "rotation_walk/back90_to_back45") {
            p = "separated_animation/separated_rotation_back90_to_back45/"
        }

        return p
    }

    /**
     * Chooses slot and bone from trackIndex and mode, adds the attachment, marks that hand as
     * holding and updates handState; mode 2 with trackIndex 1 leaves slot and bone empty.
     */
    fun attachItemToHand(trackIndex: Int, mode: Int, itemName: String, scale: Float, bias: Float, offset: Vector2 = Vector2(0f), startOffset: Vector2 = Vector2(0f), mixIn: Float = 0f, angle: Float = 0f) {
        var slot = ""
        val bone: String
        if (mode == 2) {
            slot = if (trackIndex == 0) "center_obj" else ""
        } else {
            slot = if (trackIndex == 0) "object_l" else "object_r"
        }

        if (mode == 2) {
            bone = if (trackIndex == 0) "center_obj" else ""
        } else {
            bone = if (trackIndex == 0) "object_l" else "object_r"
        }

        // Side items are turned 90 degrees more than a centre item, e.g. angle 10 becomes 100 for
        // mode 0 and stays 10 for mode 2.
        val angle_ = angle + (if (mode == 2) 0f else 90f)
        // Rotates the caller's offset vector in place before its components are read.
        offset.rotate(angle_)

        if (DebugFlags.enabled && isDebugEnabled) Log.debug("===${actor.name}.attachItemToHand(slot=$slot bone=$bone item=$itemName angle=$angle_)")

        this.addAttachment(slot, bone, scale, bias, angle_, startOffset.values[0], startOffset.values[1], offset.values[0], offset.values[1], mixIn, true, itemName)

        handsHeld[trackIndex] = true
        // Loading the second hand in mode 0 switches to state 2, e.g. left then right both in mode
        // 0 ends with handState 2; any other call takes the mode as the new state.
        if (mode == 0 && handsHeld[0] && handsHeld[1]) {
            handState = 2
        } else {
            handState = mode
        }
    }

    private fun isHandSwap(animation: String): Boolean {
        return (animation.endsWith("left_to_right") || animation.endsWith("right_to_left"))
    }

    /**
     * Start clips play at 0.75, rotations at rotationScale and the override clip at
     * speedMultiplier; all other clips use the base scale.
     */
    override fun getTrackScale(trackIndex: Int, name: String): Float {
        if (name == "walk/walk_start") {
            return 0.75f
        }
        if (name.startsWith("rotation/")) {
            return rotationScale
        }
        if (name == overrideAnimation) {
            return speedMultiplier
        }
        return super.getTrackScale(trackIndex, name)
    }

    override fun resolveAnimationName(name: String): String {
        // While any hand holds something, body clips that have a separated version play their
        // leg-only form, e.g. "walk/walk" becomes "separated_animation/separated_walk/leg", so the
        // hand tracks supply the arms.
        if (handsHeld[0] || handsHeld[1]) {
            val prefix = getSeparatedAnimationPrefix(name)
            if (prefix != null) {
                return prefix + "leg"
            }
        }
        return super.resolveAnimationName(name)
    }

    /**
     * Rules are tried in order and the first match wins; e.g. cur "rotation/rotation" into
     * "home_in/scene" reaches the 0.3 rule for cur "rotation/rotation".
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (changingDirection) {
            return 0f
        }

        if (next == "walk/walk_back" || next == "walk/walk_face") {
            return 0f
        }

        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) {
            return 0f
        } else if (cur.startsWith("separated_animation/separated_rotation/") && next.startsWith("separated_animation/separated_rotation/")) {
            return 0f
        }

        if (cur.startsWith("separated_animation/separated")
                || next.startsWith("separated_animation/separated")) {
            // Inside this branch at least one name has the separated prefix, so this returns 0
            // only when the other track side is empty.
            if (cur.isEmpty() || next.isEmpty()) return 0f
        }

        if (cur == "rotation/rotation") {
            return 0.3f
        }

        if (next.startsWith("home_in/")) {
            return 0.3f
        }

        // Switching an item between hands cuts without blending.
        if (cur.endsWith("/hand_carry_right") && next.endsWith("/hand_carry_left")
                || cur.endsWith("/hand_carry_left") && next.endsWith("/hand_carry_right")) {
            return 0f
        }

        if (next.endsWith("/hand_carry") || next.endsWith("/hand_lowered_right")) {
            return 0.3f
        }

        if (next.startsWith("home_out/") || (next == "home_out")) {
            return 0f
        }

        if (next == "umbrella/end_left") {
            return 0f
        }

        // Entering a diagonal from straight walking blends longer than the 0.3 default.
        if (cur == "walk/walk" && (next == "rotation_walk/0_to_45" || next == "rotation_walk/0_to_back45")) {
            return 0.5f
        }

        return 0.3f
    }

    /**
     * Labels for the states this class adds; lower numbers fall through to the base names.
     */
    override fun describeState(state: Int): String {
        when (state) {
            1001 -> return "SKEL_MAN"
            1002 -> return "SKIN_DEFAULT"
            1003 -> return "SKIN_NAKED"
            1004 -> return "SKIN_SPORT"
            1005 -> return "SKIN_SPORT2"
            1006 -> return "HOME_IN"
            1007 -> return "HOME_OUT"
            1008 -> return "TURN"
            1009 -> return "STRETCH"
            1010 -> return "UMBRELLA_OPEN"
            1011 -> return "UMBRELLA_CLOSE"
            1012 -> return "STAY"
            1013 -> return "WAIT_DOOR"
            else -> return super.describeState(state)
        }
    }

    /**
     * Returns the clip that bridges two walk angles, or null when they join directly; e.g.
     * "walk/walk_face" to "walk/diagonal_walk_45" gives "rotation_walk/90_to_45".
     */
    override fun getTransitionAnimation(cur: String, next: String): String? {
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/walk") {
                return "walk/walk_start"
            }
        }

        if (cur == homeOutAnimations[0] || cur == homeOutAnimations[1] || cur == homeOutAnimations[2]) {
            if (next == "walk/walk") {
                return "walk/walk_start"
            }
        }

        if (cur == "walk/walk") {
            if (next == "walk/diagonal_walk_45") {
                return "rotation_walk/0_to_45"
            }
            if (next == "walk/diagonal_walk_from_45") {
                return "rotation_walk/0_to_back45"
            }
        }
        if (cur == "walk/diagonal_walk_45") {
            if (next == "walk/walk") {
                return "rotation_walk/45_to_0"
            }
            if (next == "walk/walk_face") {
                return "rotation_walk/45_to_90"
            }
            // Diagonal front to diagonal back reuses the straight-to-back turn clip.
            if (next == "walk/diagonal_walk_from_45") {
                return "rotation_walk/0_to_back45"
            }
        }
        if (cur == "walk/walk_face") {
            if (next == "walk/diagonal_walk_45") {
                return "rotation_walk/90_to_45"
            }
        }
        if (cur == "walk/diagonal_walk_from_45") {
            if (next == "walk/walk") {
                return "rotation_walk/back45_to_0"
            }
            if (next == "walk/diagonal_walk_45") {
                return "rotation_walk/0_to_45"
            }
            if (next == "walk/walk_back") {
                return "rotation_walk/back45_to_back90"
            }
        }
        if (cur == "walk/walk_back") {
            if (next == "walk/diagonal_walk_from_45") {
                return "rotation_walk/back90_to_back45"
            }
        }
        return null
    }

    override fun setState2(state: Int, passedStateArg: Int) {
        // Base states are passed through untouched; only this class's states are handled below.
        if (state < 1000) {
            super.setState2(state, passedStateArg)
            return
        }

        // The raw field is written directly and pending door and pig sync pairs are dropped before
        // the new state starts, and the when below reads state after that write.
        stateRaw = state
        stateArg = passedStateArg
        trackSyncList.clear()

        when (this.state) {
            1001 -> {
                // Clearing the remembered body clip keeps later rotation and transition lookups
                // from using a clip of the old skeleton.
                trackAnimations[0] = ""
                spineObject.setSkeleton("grandpa.skel")
                super.setState2(3, 0)
            }
            1002 -> {
                // Without a script the "normal" skin is used; seasons starting with "winter" turn
                // the hat tint on.
                val season = script?.currentSeasonId ?: "normal"
                spineObject.skeleton.setSkin(season)
                spineObject.skeleton.setToSetupPose()
                setHatTint(season.startsWith("winter"))
                super.setState2(3, 0)
            }
            1003 -> {
                // Picks one of three skins at random on each entry.
                val skin = listOf("naked_flowers", "naked_gray", "naked_strip").random()
                spineObject.skeleton.setSkin(skin)
                spineObject.skeleton.setToSetupPose()
                setHatTint(false)
                super.setState2(3, 0)
            }
            1004 -> {
                spineObject.skeleton.setSkin("sport")
                spineObject.skeleton.setToSetupPose()
                setHatTint(true)
                super.setState2(3, 0)
            }
            1005 -> {
                spineObject.skeleton.setSkin("sport2")
                spineObject.skeleton.setToSetupPose()
                setHatTint(true)
                super.setState2(3, 0)
            }
            1006 -> {
                // Facing anything but direction 1 first turns the actor, then starts home-in when
                // the turn reports type 3.
                if (direction != 1) {
                    var rotate = getRotationAnimation(trackAnimations[0], true)
                    if (rotate != null) {
                        val sub = playTrackAnimation(0, rotate, false)
                        sub?.setListener(landscapeView.renderer) { _, type, _, _ ->
                            if (type == 3) {
                                playHomeIn()
                            }
                        }
                        return
                    }
                    rotate = getRotationAnimation(trackAnimations[0], false)
                    // The transition is looked up before the rotation plays, so it is based on the
                    // clip current at entry.
                    val walk = getTransitionAnimation(trackAnimations[0], "walk/walk")
                    if (rotate != null) {
                        playAnimationThen(rotate, "walk/walk", false) {
                            if (walk != null) {
                                playTrackAnimation(0, walk, false, false)
                                // When a transition clip was queued, home-in is started with true
                                // as its fourth playTrackAnimation argument.
                                playHomeIn(true)
                            } else {
                                playHomeIn()
                            }
                        }
                        return
                    }
                }
                playHomeIn()
            }
            1007 -> {
                // Home-out always starts facing direction 2 at node 2's x, ground height and depth
                // 457.
                direction = 2
                clearTrack()

                val position = routeGraph.getNode(2).position
                actor.worldX = position.values[0]
                actor.worldY = 0f
                actor.worldZ = 457f

                spineObject.setAlpha(1f)
                val homeOut = homeOutAnimation
                playTrackAnimation(0, homeOut.first, false, false)
                // The door plays the paired opening clip at the body's speed, then "idle" is
                // queued behind it, which state 1013 later waits for.
                doorSpineObject?.setAnimation(0, homeOut.second, false, false)?.setTimeScale(defaultSpeed)
                doorSpineObject?.setAnimation(0, "idle", false, true)
            }
            1008 -> {
                var newDirection = 2
                // Argument 1 means direction 2; any other value means direction 1.
                if (passedStateArg != 1) {
                    newDirection = 1
                }

                // Turning to the side already faced just ends the state.
                if (direction == newDirection) {
                    super.setState2(3, 0)
                } else {
                    direction = newDirection

                    val rotate = getRotationAnimation(trackAnimations[0], true)
                    if (rotate != null) {
                        val sub = playTrackAnimation(0, rotate, false)
                        sub?.setListener(landscapeView.renderer) { _, type, _, _ ->
                            if (type == 3) {
                                clearTrack()
                                // After the rotation, the clip that was playing before it is
                                // restarted with no blend, and the state ends only when that clip
                                // reports type 3.
                                val sub2 = playTrackAnimation(0, trackAnimations[0], false, false, true)
                                sub2?.setMixDuration(0f)

                                sub2?.setListener(landscapeView.renderer) { _, type2, _, _ ->
                                    if (type2 == 3) landscapeView.renderer.post { setState2(3, 0) }
                                }
                            }
                        }
                    } else {
                        clearTrack()
                        super.setState2(3, 0)
                    }
                }
            }
            1009 -> {
                spineObject.setAlpha(1f)
                playTrackAnimation(0, "stretch", false)
            }
            1010 -> {
                spineObject.setAlpha(1f)
                playTrackAnimation(0, "umbrella/start_left", false)
            }
            1011 -> {
                spineObject.setAlpha(1f)
                // The umbrella is taken off before the closing clip starts.
                removeItem("umbrella")
                playTrackAnimation(0, "umbrella/end_left", false)
            }
            1012 -> {
                spineObject.setAlpha(1f)
                playTrackAnimation(0, "stand", true)
                // The looping stand clip keeps playing after the state returns to 3.
                super.setState2(3, 0)
            }
        }
    }

    private fun playHomeIn(fake: Boolean = false) {

        // Without a door nothing plays, the state stays as it is, and onUpdate's 1006 branch then
        // ends it through the missing-entry path.
        val doorSkeleton = findDoorCreature() ?: return

        direction = 1

        clearTrack()

        // 0 gives the scene entry, 1 the direct entry (with a 3-second approach in onUpdate), 2
        // the pig scene; getHomeInAnimation may still fall back to another clip.
        val i = random.nextInt(3)

        val homeIn = getHomeInAnimation(i)
        fadeTime = if (i == 1) 3f else 1f

        val trackEntry = playTrackAnimation(0, homeIn.first, false, fake)
        val doorSpineSubentry = doorSpineObject?.setAnimation(0, homeIn.second, false, false)
        doorSpineSubentry?.setTimeScale(defaultSpeed)

        if (trackEntry != null && doorSpineSubentry != null) {
            // Body and door entries are paired so they can be kept in step.
            trackSyncList.add(Pair(trackEntry, doorSpineSubentry))
        }

        // The pig is shown whenever i is 2, even if a carried item made getHomeInAnimation return
        // the scene clip.
        if (i == 2) {
            pigCreature?.isVisible = true
            pigCreature?.worldX = actor.worldX
            pigCreature?.worldY = actor.worldY
            // Placed one unit deeper than the door so it is ordered relative to the door.
            pigCreature?.worldZ = doorSkeleton.worldZ + 1f

            pigSpineObject?.setPlaying(true)

            val openDoor = listOf("scene/open_door", "scene/open_door2").random()

            val openDoorDoorEntry = pigSpineObject?.setAnimation(0, openDoor, false, true)
            openDoorDoorEntry?.setTimeScale(defaultSpeed)
            openDoorDoorEntry?.setListener(landscapeView.renderer) { _, type, _, _ ->
                if (type == 3) {
                    // The pig hides itself when its clip reports type 3.
                    pigCreature?.isVisible = false
                }
            }

            if (trackEntry != null && openDoorDoorEntry != null) {
                trackSyncList.add(Pair(trackEntry, openDoorDoorEntry))
            }
        }

        // The pig scene is followed by the plain scene clip on both body and door, queued and
        // paired the same way.
        if (i == 2) {
            val entry2 = getHomeInAnimation(0)
            val trackSubentry3 = playTrackAnimation(0, entry2.first, false, true)
            val trackSpineSubentry3 = doorSpineObject?.setAnimation(0, entry2.second, false, true)
            trackSpineSubentry3?.setTimeScale(defaultSpeed)
            if (trackSubentry3 != null && trackSpineSubentry3 != null) {
                trackSyncList.add(Pair(trackSubentry3, trackSpineSubentry3))
            }
        }

        // The door ends on a queued "idle", and the zero-time update applies its new pose right
        // away.
        doorSpineObject?.setAnimation(0, "idle", false, true)
        doorSpineObject?.update(0f)
    }

    /**
     * Returns the body clip and the door clip for entering home; carrying anything forces the
     * scene version, and type 1 goes straight to the fallback.
     */
    protected open fun getHomeInAnimation(type: Int = 0): Pair<String, String> {
        var type = type
        if (isHandCarrying) {
            type = 0
        }

        if (type == 0) {
            if (spineObject.state.hasAnimation(homeInAnimations[0])) return Pair(homeInAnimations[0], "open_home_in_scene")
        } else if (type == 2) {
            if (spineObject.state.hasAnimation(homeInAnimations[5])) return Pair(homeInAnimations[5], "open_scene_pig")
        }

        // Final fallback: "home_in/direct" if the skeleton has it, otherwise the bare "home_in",
        // both with the door's "open_home_in".
        if (spineObject.state.hasAnimation(homeInAnimations[1]))
            return Pair(homeInAnimations[1], "open_home_in")
        else
            return Pair(homeInAnimations[2], "open_home_in")
    }

    /**
     * Builds a hidden helper skeleton from the grandpa folder and atlas, named after its file;
     * onLoaded runs before it is added to the content container.
     */
    protected fun loadSkeleton(skelName: String, defAnimation: String, scale: Float, onLoaded: (ActorModel) -> Unit = {}): ActorModel {
        val builder = ActorBuilder(landscapeView.landscape, SpineObject(landscapeView.renderer))
        builder.setFolder("grandpa")
        builder.setAtlasName("grandpa")
        builder.setSkeletonFiles(arrayOf("$skelName.skel"))
        builder.setDefaultAnimation(defAnimation)

        val skeleton = ActorModel(landscapeView, builder)
        skeleton.isVisible = false
        skeleton.name = skelName
        skeleton.setScale(scale)

        skeleton.whenReady {
            val view = villageView
            if (view != null) {
                if (!view.isDisposed) {
                    onLoaded(skeleton)
                    view.contentContainer.addChild(skeleton)
                }
            }
        }
        // It joins the stage only once ready, so it loads now rather than on its first frame.
        skeleton.load()

        return skeleton
    }

    private fun setHatTint(isWinter: Boolean) {

        val wSize = 6
        // Only the fourth value changes between the two calls, so the winter flag toggles that one
        // component on all six hat slots.
        val colorTransform = floatArrayOf(1f, 1f, 1f, if (isWinter) 1f else 0f, 0f, 0f, 0f, 0f)

        val array = arrayOf("hat", "hat_1", "hat_3_2", "hat_anfas", "hat_back", "hat_profil")

        for (i in 0 until wSize) {
            spineObject.setSlotColorTransform(array[i], colorTransform)
        }
    }

    protected fun setChangeBlocked(value: Boolean) {
        this.changeBlocked = value
    }

    /** The turn-mode setting under the bench scenes' spelling (they set 1 where the others call setTurnMode(1)). */
    protected fun setDrawOrder(value: Int) {
        // Writes turnMode directly.
        turnMode = value
    }

    /** Blocks the hand swap on turns, for a scene that picks the hand itself (as setChangeBlocked). */
    protected fun setItemsEnabled(value: Boolean) {
        // Passes the value to setChangeBlocked.
        setChangeBlocked(value)
    }

    /** Turns the skeleton to the direction just set, before a home-out (as WellBehavior's resetTracks()). */
    protected fun stopWalking() {
        // Calls clearTracks, unlike the clearTrack used elsewhere in this class.
        clearTracks()
    }

    /**
     * Only a front turn is offered from straight, diagonal-front and the listed one-off clips, and
     * only a back turn from the diagonal-back walk; anything else gives null.
     */
    protected open fun getRotationAnimation(walkAnim: String, front: Boolean): String? {
        var answer: String? = null

        if (walkAnim == "walk/diagonal_walk_45"
                || walkAnim == "walk/walk"
                || walkAnim == homeOutAnimations[0] || walkAnim == homeOutAnimations[1] || walkAnim == homeOutAnimations[2]
                || walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left"
                || walkAnim == "joy/joy_jump"
                || walkAnim == "stretch"
                || walkAnim == "run/run"
        ) {
            if (front) {
                answer = "rotation/rotation"
            }
        } else if (walkAnim == "walk/diagonal_walk_from_45") {
            if (!front) {
                answer = "rotation/rotation_from_45"
            }
        }

        return answer
    }

    /**
     * Plays anim1 once at 1.3 × rotationScale, then on type 3 plays a second rotation for anim2
     * with the same facing if one exists, and runs the callback after whichever clip is last.
     */
    private fun playAnimationThen(anim1: String, anim2: String, front: Boolean, run: () -> Unit) {
        val trackEntry = playTrackAnimation(0, anim1, false, false)
        if (trackEntry != null) {
            trackEntry.setTimeScale(defaultSpeed * rotationScale)
            trackEntry.setListener(landscapeView.renderer) { _, track, _, _ ->
                if (track != 3) return@setListener

                val currAn2 = getRotationAnimation(anim2, front)
                // The track is cleared before the callback or the second rotation, so they start
                // from an empty track 0.
                clearTrack()
                if (currAn2 == null) {
                    run()
                    return@setListener
                }
                val e2 = playTrackAnimation(0, currAn2, false, false, true)
                // If the second rotation cannot be started, the callback never runs.
                if (e2 != null) {
                    e2.setListener(landscapeView.renderer) { _, track2, _, _ ->
                        if (track2 == 3) {
                            run()
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val homeOutAnimations = arrayOf("home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out")
        /**
         * Indices 0, 1, 2 and 5 are picked in getHomeInAnimation; 3 and 4 are the leg forms that
         * resolveAnimationName produces while items are held, so onUpdate still recognises home-in
         * with full hands.
         */
        private val homeInAnimations = arrayOf("home_in/scene", "home_in/direct", "home_in", "separated_animation/separated_home_in_direct/leg", "separated_animation/separated_home_in_scene/leg", "home_in/scene_pig")
    }
}
