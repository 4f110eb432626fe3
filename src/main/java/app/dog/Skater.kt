/*
 * Skater behaviour on GrandpaActor with one extra state, 2000, whose argument indexes
 * skateAnimations. onActivate queues setup commands, then 2000 with index 0 (start).
 * refillCommands then queues random routines, or after 180 the finish clip and leaving commands.
 * Skate clips play at a speed set by the mood.
 */
package app.dog

import app.debug.DebugFlags
import app.debug.Log
import app.spine.ActorModel

class Skater(script: AnimalBehavior?, obj: ActorModel, private val mood: WoodcutterMood, variant: Int = 0) : GrandpaActor(Companion, script, obj, variant) {

    private val skateAnimations = arrayOf(
        "skates/start", "skates/finish",
        "skates/skating", "skates/skating2",
        "skates/toe_loop","skates/lastochka"
    )

    init {
        turnMode = 1
    }

    private val speedScale: Float
        get() {
            // Divides by defaultSpeed; e.g. mood scale 1 with defaultSpeed 1 gives 1.2.
            return (1f + mood.getMoodScale() * 0.20000005f) / defaultSpeed
        }

    override fun getTrackScale(i: Int, name: String): Float {
        if (skateAnimations.contains(name)) {
            return speedScale
        }
        return super.getTrackScale(i, name)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + describeState(state) + ", " + arg + ")")
        }
        // Culling is turned on for every state and turned off only while a skate clip plays.
        spineObject.setUseCulling(true)
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setStateRaw(state)
        setStateArg(arg)
        if (state == 2000) {
            // stateArg is used directly as an array index, so an argument outside 0 to 5 throws.
            playTrackAnimation(0, skateAnimations[stateArg], false)
            spineObject.setUseCulling(false)
            setDirection(1)
            updateDirection(false)
        }
    }

    override fun onActivate() {
        addCmd(1001)
        addCmd(1002)

        val variant = getVariant()
        // An odd variant is placed at node 18; otherwise commands 1007, (1, 3) and (1, 18) are
        // queued.
        if ((variant and 1) != 0) {
            val point = routeGraph.getNode(18).position
            actor.setWorldX(point.values[0])
            actor.setWorldZ(point.values[1])
        } else {
            addCmd(1007)
            addCommand(1, 3)
            addCommand(1, 18)
        }
        addCommand(2000, 0)
        super.onActivate()
    }

    override fun onUpdate(l: Long) {
        super.onUpdate(l)
        val dt = 0.001f * l
        if (state == 2000) {
            playAndWait(0, dt)
        }
    }

    override fun refillCommands() {
        if (elapsedTime > 3 * 60f) {
            addCommand(2000, 1)
            addCommand(1, 2)
            addCmd(1013)
            addCmd(1006)
            addCmd(5)
        } else {
            // The index runs from 2 up to but excluding 6, giving skating, skating2, toe_loop or
            // lastochka.
            val idx = random.nextInt(2, 6)
            addCommand(2000, idx)
        }
    }

    companion object
}
