/*
 * Sends the actor out to the well, plays a water-drawing scene in step with a separate well
 * object, and walks it back. All commands, including the return and the exit, are queued once in
 * onActivate, so refillCommands adds nothing. State 2000 starts animations on the actor and on the
 * child named well_spn together. onUpdate then copies the actor's track time onto the well and
 * leaves the state once the actor's animation is done.
 */
package app.dog

import app.debug.DebugFlags
import app.debug.Log
import app.math.Vector2
import rs.lib.mp.spine.SpineObject
import app.spine.ActorModel

class WellBehavior(script: AnimalBehavior?, obj : ActorModel, variant: Int = 0) : GrandpaActor(Companion, script, obj, variant) {
    companion object {

    }

    private val wellSpineObject: SpineObject
        get() = wellCreature.body.displayObject as SpineObject

    /**
     * Looked up again on every access; it throws if the container is null or the child is not an
     * ActorModel.
     */
    private val wellCreature: ActorModel
        get() = checkNotNull(container).getChildByName("well_spn") as ActorModel


    init {
        setTurnMode(1)
    }

    /**
     * Returns the same pair for every direction.
     */
    override fun getHomeInAnimation(dir: Int): Pair<String, String> {
        return Pair("well/home_in_45", "open_home_in_well");
    }

    override val homeOutAnimation: Pair<String, String> get() {
        // Each read of this property also sets the direction and resets the tracks.
        setDirection(1);
        resetTracks()
        return Pair("well/home_out", "open_home_out");
    }


    override fun getAnimationSpeed(): Float {
        val trackEntry = spineObject.state.getCurrent(0)
        val animation = trackEntry?.animationName
        // With no entry on track 0 the speed is 0; walking animations under well/ move at
        // walkSpeed times speedMultiplier.
        return if (animation == null) 0f else if (animation.startsWith("well/") && animation.contains("walk")) walkSpeed * speedMultiplier else super.getAnimationSpeed()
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
            2000 -> {
                playTrackAnimation(0, "well/take_water", false)
                // The actor and the well start together so that onUpdate can keep their track
                // times equal.
                wellSpineObject.setAnimation(0, "animation", false, false)
                // stop horizontal movement (x and z)
                val zero = Vector2(0f)
                velocity.data[0] = zero.data[0]
                velocity.data[2] = zero.data[1]
            }
        }
    }

    override fun getMixDuration(cur : String, next : String): Float {
        // A switch into home_out cuts with no blend, while a switch into home_in_45 blends over
        // 0.25.
        if (next.contains("home_out")) {
            return 0f
        }
        if (next.contains("home_in_45")) {
            return 0.25f;
        }
        return super.getMixDuration(cur, next)
    }

    override fun onActivate() {
        // start at route point 2, shifted in z and not yet visible
        val position = routeGraph.getNode(2).position
        actor.setWorldX(position.data[0]);
        actor.setWorldZ(position.data[1] + 2)

        spineObject.alpha = 0f
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1002, 0))

        // An odd variant starts at point 33 and skips the walk there, but it still gets state 2000
        // and the way back below.
        if ((getVariant() and 1) != 0) {
            val point = routeGraph.getNode(33).position
            actor.setWorldX(point.data[0]);
            actor.setWorldZ(point.data[1])
        } else {
            commandQueue.add(Pair(1007, 0))
            // walk from point 2 to point 33
            queueRouteNodes(2, 33)
        }
        commandQueue.add(Pair(2000, 0))
        queueRouteNodes(33, 2)
        addCmd(1013)
        commandQueue.add(Pair(1006, 0))
        commandQueue.add(Pair(5, 0))
        super.onActivate()
    }

    override fun onUpdate(elapsed: Long) {
        super.onUpdate(elapsed)
        if (state == 2000) {
            // keep the well animation in step with the actor's track
            val parentEntry = trackEntries[0]
            val wellEntry = wellSpineObject.state.getCurrent(0)
            if (parentEntry != null && wellEntry != null) {
                wellEntry.trackTime = parentEntry.trackTime
            }
            // Either a finished or a missing track entry ends the scene by switching to state 3.
            if (parentEntry == null || parentEntry.isComplete) {
                setState(3);
            }
        }
    }


    override fun refillCommands() {

    }


    override fun describeState(state : Int):String {
        return when (state) {
            2000 -> "TAKE_WATER"
            else -> super.describeState(state)
        }
    }

    override fun getWalkAnimation(direction : Float, velo: Boolean): String {
        if (action ==  "walk") {
            if (velo) {
                // The parameter direction, where below 20 means a straight walk, shadows the
                // property; this.direction == 1 picks the empty bucket and any other value the
                // full one.
                return if (direction < 20) if (this.direction == 1) "well/walk_empty_bucket" else "well/walk_full_bucket" else "well/diagonal_walk_45"
            } else{
                return if (direction < 20) "well/walk_empty_bucket" else "well/diagonal_walk_from_45"
            }
        }
        return super.getWalkAnimation(direction, velo);
    }
}
