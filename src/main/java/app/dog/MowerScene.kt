/*
 * Runs a grandpa actor through a mowing scene: it starts at or heads for a random point between
 * route nodes 0 and 2, then mows in lines until rain arrives or elapsedTime passes 180, pausing
 * more often at lower mood. refillCommands plans each line as commands 2000 to 2005. setState2
 * turns these into animations, mower visibility and recorded positions. onUpdate pushes the actor
 * while state 2000 lasts. getAnimationSpeed ties movement to the swing phase of the mow loop, and
 * speedScale, recomputed from the mood on every update, sets the playback rate of every animation
 * in animNames.
 */
package app.dog

import app.spine.ActorModel
import app.math.Vector2
import app.debug.DebugFlags
import app.debug.Log
import app.util.NumberUtil

class MowerScene : GrandpaActor {
    companion object {}

    /**
     * Set by the rain listener; it ends the current stroke in onUpdate and switches refillCommands
     * to the closing sequence.
     */
    private var ready = false
    private val mood1: WoodcutterMood
    private var mowerVisible = false
    /**
     * Indexed by the argument of state 2003, e.g. 4 plays mow/mow_sweat and 5 plays
     * mini_scene/forgot_something; state 2000 uses index 0.
     */
    private val animNames = arrayOf("mow/mow", "mow/mow_start2", "mow/mow_finish2", "mow/rotation", "mow/mow_sweat", "mini_scene/forgot_something")
    /**
     * Recorded when a stroke starts; onUpdate ends state 2000 once the actor is stateArg away from
     * it on x.
     */
    private var mowPos = Vector2(0.0f, 0.0f)
    /**
     * Recorded by state 2004; refillCommands turns the actor once it is more than 125 from here on
     * x.
     */
    private var lineStartPos = Vector2(0.0f, 0.0f)
    /**
     * For example, a mood scale of 0.5 gives (0.15 + 0.7) / defaultSpeed = 0.85 / defaultSpeed.
     */
    private var speedScale = 1.0f

    constructor(landscapeContext: AnimalBehavior, actorModel: ActorModel, woodcutterMood: WoodcutterMood, i: Int = 0) : super(Companion, landscapeContext, actorModel, i) {
        this.mood1 = woodcutterMood
        setTurnMode(1)
        setChangeBlocked(true)
        rainEvent.add {
            ready = true
        }
    }

    /**
     * Optional opening, queued with a one-in-five chance from onActivate; it includes
     * forgot_something through 2003 with index 5.
     */
    private fun queueIntro() {
        addCommand(1007)
        if (this.mood1.isTimeForFirewood()) {
            addCommand(1009)
        }
        addCommand(7)
        addCommand(2003, 5)
        addCommand(1008, 0)
        addCommand(1013)
        addCommand(1006, 0)
        addCommand(4, 1000)
    }

    private fun setMowerVisible(z: Boolean) {
        this.mowerVisible = z
        if (z) {
            // The offset (-7, 90) is rotated by -162 before the mower is attached.
            attachItemToHand(0, 0, "mower", 0.0f, -1.0f, Vector2(-7.0f, 90.0f).rotate(-162.0f), Vector2(0.0f), 0.0f, -162.0f)
        } else {
            removeItem("mower")
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        loadSkeleton("mower", "animation", 1.0f)
    }

    override fun getRotationAnimation(str: String, z: Boolean): String? {
        // The mow loop and the sweat pause turn with mow/rotation, while the finish and
        // forgot_something use rotation/rotation; none turn when z is false.
        return if (str == this.animNames[0] || str == this.animNames[4]) {
            if (z) this.animNames[3] else null
        } else if (str == this.animNames[2] || str == this.animNames[5]) {
            if (z) "rotation/rotation" else null
        } else {
            super.getRotationAnimation(str, z)
        }
    }

    override fun getTrackScale(i: Int, str: String): Float {
        return if (str in this.animNames) {
            this.speedScale
        } else {
            super.getTrackScale(i, str)
        }
    }

    override fun getAnimationSpeed(): Float {
        // Returns 0 when track 0 is empty or its animation has no name.
        val current = spineObject.state.getCurrent(0)
        if (current == null) {
            return 0.0f
        }
        val animationName: String = current.animationName ?: return 0.0f
        // Position within the loop; e.g. trackTime 3.2 over a duration of 2 gives 0.6, inside the
        // moving window.
        val trackTime: Float = (current.trackTime / current.trackDuration) % 1.0f
        return if (animationName == this.animNames[0]) {
            // the actor only moves forward during the swing part of the mowing cycle
            if (trackTime < 0.59574467f || trackTime > 0.85106385f) 0.0f else walkSpeed * 0.4f
        } else {
            super.getAnimationSpeed()
        }
    }

    override fun setState2(i: Int, i2: Int) {
        if (DebugFlags.enabled && debugEnabled) {
            Log.debug("===" + this.actor.name + ".setState(" + describeState(i) + ", " + i2 + ")")
        }
        if (i < 2000) {
            super.setState2(i, i2)
            return
        }
        state = i
        stateArg = i2
        when (i) {
            // stateArg is the animNames index, played once on track 0.
            2003 -> playAnimation(0, this.animNames[stateArg], false)
            2004 -> {
                // States 2004 and 2005 act at once and drop straight to state 3.
                this.lineStartPos = walkTarget()
                setState2(3)
            }
            2005 -> {
                setMowerVisible(stateArg == 1)
                setState2(3)
            }
            2000 -> {
                // Stores where the stroke begins and loops mow/mow.
                this.mowPos = walkTarget()
                playAnimation(0, this.animNames[i - 2000], true)
            }
        }
    }

    override fun getMixDuration(str: String, str2: String): Float {
        // Leaving mow_finish2 blends in 0.1 and entering mow_start2 cuts with no blend; the first
        // rule wins when both apply.
        return if (listOf(this.animNames[2]).contains(str)) {
            0.1f
        } else {
            if (listOf(this.animNames[1]).contains(str2)) 0.0f else super.getMixDuration(str, str2)
        }
    }

    override fun hideActor() {
        super.hideActor()
        // Hiding the actor also detaches the hand-held mower.
        setMowerVisible(false)
    }

    override fun onActivate() {
        // t lies in [0.4, 0.6), and t2 is that share of node 0 minus node 2; e.g. a difference of
        // (500, 100) with t 0.5 gives (250, 50).
        val t = 0.4f + (0.2f * getRandom().nextFloat())
        val t2 = routeGraph.getNode(0).position.sub(routeGraph.getNode(2).position).mul(t)
        addCommand(1001)
        addCommand(1002)
        // An odd variant puts the actor at node 0 minus t2, facing direction 2. An even one passes
        // -t2 to commands 12 and 13 before command 11 with node 0.
        if ((getVariant() and 1) != 0) {
            val n = routeGraph.getNode(0).position.sub(t2)
            this.actor.worldX = n.data[0]
            this.actor.worldZ = n.data[1]
            direction = 2
        } else {
            if (getRandom().nextInt(5) == 0) {
                queueIntro()
            }
            addCommand(2005, 1)
            addCommand(1007)
            if (this.mood1.isTimeForFirewood()) {
                addCommand(1009)
            }
            addCommand(12, -t2.data[0].toInt())
            addCommand(13, -t2.data[1].toInt())
            addCommand(11, 0)
            addCommand(1008, 1)
        }
        super.onActivate()
    }

    override fun onUpdate(j: Long) {
        super.onUpdate(j)
        this.speedScale = ((this.mood1.getMoodScale() * 0.3f) + 0.7f) / defaultSpeed
        val f = j.toFloat() / 1000.0f
        when (state) {
            2000 -> {
                val b = NumberUtil.directionSign(direction)
                val animationSpeed = getAnimationSpeed()
                // Between swings the speed is 0, and a fixed damping of 6 replaces the field.
                val damping = if (animationSpeed > 0.0f) this.damping else 6.0f
                applyForce(Vector2(b * animationSpeed, 0.0f), damping, f)
                // A stroke ends on rain, after 180, or once the x distance from mowPos reaches
                // stateArg, e.g. 150 for a full stroke.
                if (ready || elapsedTime > 180.0f || Math.abs(this.actor.worldX - this.mowPos.data[0]) >= stateArg) {
                    setState2(3)
                }
            }
            2003 -> updateTrack(0, f)
        }
    }

    override fun refillCommands() {
        // True while track 0 plays the mow loop, so a line is already under way.
        val contains = listOf(this.animNames[0]).contains(trackAnimations[0])
        if (!ready && !(elapsedTime > 180.0f)) {
            // The chance of a sweat pause rises as mood falls; e.g. mood 0.75 gives sqrt(0.25) =
            // 0.5.
            val sqrt = Math.sqrt((1.0f - this.mood1.getMoodScale()).toDouble()).toFloat()
            val z = getRandom().nextFloat() < sqrt
            if (contains) {
                // turn around once the actor is far enough from where the line started
                val worldX = this.actor.worldX - this.lineStartPos.data[0]
                if (worldX > 0.0f && Math.abs(worldX) > 125.0f) {
                    if (z) {
                        addCommand(2003, 4)
                    }
                    addCommand(1008, 0)
                    addCommand(2004)
                    addCommand(2000, 150)
                    return
                } else if (!(worldX < 0.0f && Math.abs(worldX) > 125.0f)) {
                    if (z) {
                        addCommand(2000, 75)
                        addCommand(2003, 4)
                        addCommand(2000, 75)
                        return
                    }
                    addCommand(2000, 150)
                    return
                } else {
                    if (z) {
                        addCommand(2003, 4)
                    }
                    addCommand(1008, 1)
                    addCommand(2004)
                    addCommand(2000, 150)
                    return
                }
            }
            // Not yet mowing: detach the hand-held mower, play mow_start2, record the line start
            // and mow.
            addCommand(2005, 0)
            addCommand(2003, 1)
            addCommand(2004)
            if (z) {
                addCommand(2000, 75)
                addCommand(2003, 4)
                addCommand(2000, 75)
                return
            }
            addCommand(2000, 150)
            return
        }
        // Closing: mow_finish2, the mower back in hand, then the same 14, 1013, 1006 and 5 tail as
        // BasketScene.
        addCommand(2003, 2)
        addCommand(2005, 1)
        addCommand(14, 2)
        addCommand(1013)
        addCommand(1006, 0)
        addCommand(5, 0)
    }

    override fun describeState(i: Int): String {
        return when (i) {
            2000 -> "MOWS"
            2003 -> "ACTION"
            2004 -> "BEGIN_LINE"
            2005 -> "SHOW_MOWER"
            else -> super.describeState(i)
        }
    }

    /**
     * Only mow_finish2 gets its own transitions into the two diagonal walks; any other target
     * after it gets none.
     */
    override fun getTransitionAnimation(str: String, str2: String): String? {
        return if (str == this.animNames[2]) {
            if (str2 == "walk/diagonal_walk_45") {
                "rotation_walk/0_to_45"
            } else if (str2 == "walk/diagonal_walk_from_45") {
                "rotation_walk/0_to_back45"
            } else {
                null
            }
        } else {
            super.getTransitionAnimation(str, str2)
        }
    }
}
