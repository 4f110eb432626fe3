/*
 * Plays a grandpa mini scene at route node 2, chosen by stateOffset + 2000. The fist, gun and two
 * peep-out scenes play in place beside node 2, together with a door animation. Any other offset
 * walks a route out from node 2, performs that state and walks back. onActivate builds the whole
 * command list up front, and refillCommands adds nothing. setState2 sets up each scene state, and
 * onUpdate ends it by hiding the actor at node 2 and switching to state 3.
 */
package app.dog

import app.color.ColorMath
import app.color.ColorTransform as ColorTransformUtil
import app.debug.DebugFlags
import app.debug.Log
import app.landscape.LandscapeLight
import app.math.Vector2
import app.math.Vector3
import app.math.Vector4
import app.spine.ActorModel
import app.time.Clock

class PeepScene(script: AnimalBehavior?, obj: ActorModel, private val stateOffset: Int, variant: Int = 0) : GrandpaActor(Companion, script, obj, variant) {
    /**
     * Set again each time state 2001 starts and cleared once the chickens are sent, so
     * sendChickensTo runs at most once per feeding.
     */
    private var feedPending = true
    /**
     * Indexed by state minus 2000: 2000 fist, 2001 feed, 2003 gun, 2004 peep out, 2005 candle;
     * setState2 never plays index 2.
     */
    private val animationNames = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )

    init {
        setTurnMode(1)
    }

    /**
     * Every scene animation turns with rotation/rotation whatever y is; other walks get the base
     * choice.
     */
    override fun getRotationAnimation(walkAnim: String, y: Boolean): String? {
        var i = 0
        while (i < this.animationNames.size) {
            if (walkAnim == animationNames[i]) {
                return "rotation/rotation"
            }
            i++
        }
        return super.getRotationAnimation(walkAnim, y)
    }

    override fun setState2(i: Int, i1: Int) {
        if (DebugFlags.enabled && isDebugEnabled) Log.debug("===${actor.name}.setState(${describeState(i)}, $i1)")
        // States below 2000 go to the base class; higher ones are stored here without calling it.
        if (i < 2000) {
            super.setState2(i, i1)
            return
        }
        state = i
        stateArg = i1
        when (i) {
            2000, 2003, 2004, 2005 -> {
                // Scene states stand 65 units left of node 2, 2 units in front of it and at height
                // -7, facing direction 2. They start from a fresh track 0 and are made visible
                // again after onActivate hid the actor.
                val j = this.routeGraph.getNode(2).getPosition()
                actor.worldX = j.getData()[0] - 65.0f
                actor.worldY = -7.0f
                actor.worldZ = j.getData()[1] + 2.0f
                setDirection(2)
                clearTracks()
                spineObject.setAlpha(1.0f)
                trackAnimations[0] = ""
                playTrackAnimation(0, this.animationNames[i - 2000], false)
                val anim = when (i) {
                    2003 -> "go out with a gun"
                    2004 -> "peep_out"
                    2005 -> "peep_out_candle"
                    else -> "shake one's fist"
                }
                // The door plays the matching animation at defaultSpeed; with no door object this
                // step is skipped.
                val entry = doorSpineObject?.setAnimation(0, anim, false, false)
                entry?.setTimeScale(defaultSpeed)
                val k = Vector2(0.0f)
                velocity.getData()[0] = k.getData()[0]
                velocity.getData()[2] = k.getData()[1]
            }
            2001 -> {
                feedPending = true
                playTrackAnimation(0, this.animationNames[i - 2000], false)
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Fist, gun and both peep-out animations start with no mix from the previous animation, in
        // step with the jump in position made in setState2.
        if (next == this.animationNames[0] || next == this.animationNames[3] || next == this.animationNames[4] || next == this.animationNames[5]) {
            return  0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun onActivate() {
        val j = this.routeGraph.getNode(2).getPosition()
        actor.worldX = j.getData()[0]
        actor.worldZ = j.getData()[1] + 2.0f
        spineObject.setAlpha(0.0f)
        // Route targets for walking states; state 2001 always walks to node 20 instead.
        val targets = listOf(9, 0, 1, 3)
        val i1 = stateOffset + 2000
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1002, 0))
        if (listOf(2000, 2003, 2004, 2005).contains(i1)) {
            commandQueue.add(Pair(i1, 0))
        } else {
            var target = targets.random()
            if (i1 == 2001) target = 20

            // Walks out along the route from node 2, queues the state (twice for feeding), then
            // walks back through the same nodes in reverse. For a route [2, 7, 9] the order is 7,
            // 9, action, 7, 2.
            val n = this.routeGraph.findRoute(2, target)
            commandQueue.add(Pair(1007, 0))
            for (i4 in 1 until n.size) {
                commandQueue.add(Pair(1, n[i4]))
            }
            queueCommand(i1)
            if (i1 == 2001) {
                queueCommand(i1)
            }
            for (i3 in n.size - 2 downTo 0) {
                commandQueue.add(Pair(1, n[i3]))
            }
            queueCommand(1013)
            commandQueue.add(Pair(1006, 0))
        }
        commandQueue.add(Pair(5, 0))
        super.onActivate()
    }

    override fun onUpdate(m: Long) {
        super.onUpdate(m)
        val f1 = m * 0.001f

        when (getState2()) {
            2000,
            2003,
            2004 -> {
                val entry = trackEntries[0]
                // Waits for track 0 to finish; with no entry the scene ends at once.
                if (entry != null && !entry.isComplete) return
                // Puts the actor back at node 2, hidden and at ground height, before handing over
                // to state 3.
                val j1 = this.routeGraph.getNode(2).getPosition()
                actor.worldX = j1.getData()[0]
                actor.worldY = 0.0f
                actor.worldZ = j1.getData()[1]
                spineObject.setAlpha(0.0f)
                setState(3)
            }
            2001 -> {
                val entry = trackEntries[0]
                // Fires once the feed animation passes 15% of its length, e.g. trackTime 0.3 of a
                // 2.0 duration.
                if (feedPending && entry != null && entry.trackTime / entry.trackDuration > 0.15f) {
                    villageView?.chickenFlock?.sendChickensTo(25)
                    feedPending = false
                }
                simpleStateUpdateWaitTrack(0, f1)
            }
            2005 -> {
                val entry = trackEntries[0]
                if (entry == null) {
                    setState(3)
                    return
                }
                if (entry.isComplete) {
                    val j1 = this.routeGraph.getNode(2).getPosition()
                    actor.worldX = j1.getData()[0]
                    actor.worldY = 0.0f
                    actor.worldZ = j1.getData()[1]
                    spineObject.setAlpha(0.0f)
                    resetColorTransform()
                    setState(3)
                    return
                }
                val f2 = entry.trackTime / entry.trackDuration
                // Candle light fades in at the start and out at the end, with a flicker.
                val fade = Clock.smoothStep(f2, 0.0f, 0.11818182f) * Clock.smoothStep(f2, 1.0f, 0.8954545f) *
                    ColorMath.flicker(this.getElapsedTime(), 30f, 0.25f)
                val candleColor = Vector4(1.0f, 0.6f, 0.1f, fade)
                val darkness = ColorMath.lightFactor(landscapeView.getLandscape().light.getLevel())
                val v = spineObject.requestColorTransform()
                // Keeps the transform from before the landscape light is applied, so the candle
                // tint can be blended against it by the light factor.
                val original = ColorTransformUtil.copy(v)
                LandscapeLight.updateColorTransform(landscapeView.getLandscape(), v, actor.distanceMeters, "light")
                // The tint adds the candle rgb scaled by half the fade, so at full fade the factor
                // is (0.5, 0.3, 0.05).
                val drawFrame = ColorTransformUtil.interpolate(
                    ColorTransformUtil.multiply(v, Vector4(candleColor.getRgb().times(candleColor.getW()).times(0.5f), 1.0f)),
                    original,
                    darkness
                )
                spineObject.setColorTransform(drawFrame)
                spineObject.applyColorTransform()
                // Candle and flame slots are drawn at 1.75 times the lit transform and fade with
                // the candle.
                spineObject.setSlotColorTransform("candle", ColorTransformUtil.multiply(v, Vector4(Vector3(1.75f), candleColor.getW())), true)
                spineObject.setSlotColorTransform("flame", ColorTransformUtil.multiply(v, Vector4(Vector3(1.75f), candleColor.getW())), true)
                // The glare takes the candle colour at 1.75 times, with 60% of the fade as alpha.
                spineObject.setSlotColorTransform(
                    "fx_0003_glare_2",
                    ColorTransformUtil.multiply(v, Vector4(candleColor.getRgb().times(1.75f), candleColor.getW() * 0.6f)),
                    true
                )
            }
        }
    }

    /**
     * Adds nothing, so no commands follow once the list from onActivate is used up.
     */
    override fun refillCommands() {
    }

    override fun describeState(i: Int): String {
        return when (i) {
            2000 -> "FIST"
            2001 -> "FEED_CHICKEN"
            2003 -> "GUN"
            2004 -> "PEEP OUT"
            2005 -> "PEEP OUT CANDLE"
            else -> super.describeState(i)
        }
    }

    companion object
}
