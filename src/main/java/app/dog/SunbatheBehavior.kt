/*
 * Walks the actor to a spot part way along one of two route segments, where it sunbathes and
 * cycles through idle and turn-over animations until rain or a time limit ends the scene.
 * onActivate picks the segment and the spot and queues the approach, followed by state 2000. Each
 * refill reads the animation on track 0 to tell whether the actor lies on its stomach, then queues
 * the next state. setState maps states 2000 to 2006 onto sunbatheAnimations by offset.
 */
package app.dog

import app.debug.DebugFlags
import app.debug.Log
import app.math.Vector2
import app.spine.ActorModel
import app.random.WeightedPicker

class SunbatheBehavior(script: AnimalBehavior?, obj: ActorModel, mood: WoodcutterMood, variant: Int = 0) : GrandpaActor(Companion, script, obj, variant) {

    companion object {

    }

    /**
     * Set by the rain event; the next refill then queues the end of sunbathing and the way out.
     */
    private var ready = false

    /**
     * For example, a defaultSpeed of 1.5 gives 0.5; getTrackScale applies it to every sunbathe
     * animation.
     */
    private val sunbatheSpeed = 3f / 4f / defaultSpeed

    private val sunbatheAnimations = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
        )
    init {
        setTurnMode(1)
        rainEvent.add {
            ready = true
        }
    }


    override fun getRotationAnimation(walkAnim: String, rotationEx: Boolean):String? {
        // Only the getting-up animation gets special turning: rotation/rotation when rotationEx is
        // set, otherwise no rotation animation at all.
        if (walkAnim == sunbatheAnimations[1]) {
            return if (rotationEx) "rotation/rotation" else null
        }
        return super.getRotationAnimation(walkAnim, rotationEx)
    }

    override fun getTrackScale(trackIndex: Int, name: String): Float {
        return if (sunbatheAnimations.any { it  == name }) sunbatheSpeed else super.getTrackScale(trackIndex, name)
    }

    override fun setState(value: Int, arg: Int) {

        if (DebugFlags.enabled && isDebugEnabled) Log.debug("===" + actor.name + ".setState(" + describeState(value) + ", " + arg + ")")
        if (value < 2000) {
            super.setState(value, arg)
            return
        }
        setStateRaw(value)
        setStateArg(arg)
        when (value) {
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> {
                // The state offset is the array index, e.g. 2004 plays sunbathe/idle_stomach and
                // 2006 plays sunbathe/rotation2; states from 2007 up only store their value and
                // argument.
                playTrackAnimation(0, sunbatheAnimations[value - 2000], false)
                // stop horizontal movement (x and z)
                val zero = Vector2(0f)
                velocity.data[0] = zero.data[0]
                velocity.data[2] = zero.data[1]
            }
        }
    }


    override fun onActivate() {

        // pick one of two route segments and a spot part way along it
        var switchNodeDir = mapOf(2 to 0, 3 to 1).entries.random()
        // Fraction of the segment, from 0.4 up to 0.6 as nextFloat grows from 0 to 1.
        var approachPoint = 0.4f + random.nextFloat() * 0.2f
        // The difference of the two point positions is scaled by the fraction, e.g. positions (10, 0)
        // and (20, 0) at 0.5 give (-5, 0).
        var targetPoint = routeGraph.getNode(switchNodeDir.value).position.sub(routeGraph.getNode(switchNodeDir.key).position).mul(approachPoint)
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1003, 0))
        if ((getVariant() and 1) != 0) {
            // Steps back from the end point by the offset, e.g. key at (20, 0), value at (10, 0)
            // and fraction 0.5 give offset (-5, 0) and a start at (15, 0).
            val point = routeGraph.getNode(switchNodeDir.value).position.sub(targetPoint)

            actor.setWorldX(point.data[0]);
            actor.setWorldZ(point.data[1])
            if (switchNodeDir.value == 0) {
                setDirection(2)
            }
        } else {
            // move to a target point on the path
            commandQueue.add(Pair(1007, 0))
            if (switchNodeDir.value == 1) {
                commandQueue.add(Pair(1, 3))
            }
            // The offset is truncated to whole units and then negated, e.g. an x offset of -5.7 is
            // queued as 5.
            commandQueue.add(Pair(12, -targetPoint.data[0].toInt()))
            commandQueue.add(Pair(13, -targetPoint.data[1].toInt()))
            commandQueue.add(Pair(11, switchNodeDir.value))

        }
        commandQueue.add(Pair(2000, 0))
        super.onActivate()
    }

    override fun onUpdate(elapsed: Long) {
        super.onUpdate(elapsed)
        val t = elapsed.toFloat() / 1000
        if (state in 2000..2006) advanceTrack(0, t)
    }

    override fun refillCommands() {


        var trackAnimation = trackAnimations[0]
        // Indices 4 and 5 are idle_stomach and rotation, the two animations treated as lying on
        // the stomach.
        val isCurrentlyRotated = listOf(sunbatheAnimations[4], sunbatheAnimations[5]).contains(trackAnimation)
        if (ready || elapsedTime > 120f) {
            // A rotated actor gets 2006 queued before 2001, so the end animation always comes
            // after the turn back.
            if (isCurrentlyRotated) {
                commandQueue.add(Pair(2006, 0))
            }
            commandQueue.add(Pair(2001, 0))

            addRouteToNode(2)
            addCmd(1013)
            commandQueue.add(Pair(1006, 0))
            commandQueue.add(Pair(5, 0))
            return
        }

        if (isCurrentlyRotated) {
            // while lying on the stomach: mostly stay, sometimes turn back
            val next = WeightedPicker(arrayOf(Pair(3f, 0), Pair(1f, 1))).pick()
            if (next == 0) {
                commandQueue.add(Pair(2004, 0))
            } else {
                commandQueue.add(Pair(2006, 0))
            }
        } else {
            // With weights 2, 2 and 1, the two back idles take most picks and turning over with
            // 2005 gets the smallest share.
            val idleAnimation = WeightedPicker(arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2))).pick()
            when (idleAnimation) {
                0 -> commandQueue.add(Pair(2002, 0))
                1 -> commandQueue.add(Pair(2003, 0))
                else -> commandQueue.add(Pair(2005, 0))
            }
        }

    }


    override fun describeState(state : Int):String {
        return when (state) {
            2000 -> "SUNBATHE_START"
            2001 -> "SUNBATHE_STOP"
            2002 -> "IDLE_1"
            2003 -> "IDLE_2"
            2004 -> "IDLE_FLIPPED"
            2005 -> "ROTATION_TO"
            2006 -> "ROTATION_FROM"
            else -> super.describeState(state)
        }
    }


}
