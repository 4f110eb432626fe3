package app.dog

import debug.DebugFlags
import debug.Log
import model.ActorModel

class Skater(g: AnimalBehavior?, obj: ActorModel, private val mood: WoodcutterMood, seed: UInt = 0u) : GrandpaActor(Companion, g, obj, seed) {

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
            // Example: moodScale 0.5 with baseSpeed 1.2 gives 1.1 / 1.2 ≈ 0.917.
            return (1f + mood.moodScale * 0.20000005f) / baseSpeed
        }

    override fun getScaleFor(i: Int, name: String): Float {
        // Only skating animations take the mood-based speed.
        if (skateAnimations.contains(name)) {
            return speedScale
        }
        return super.getScaleFor(i, name)
    }

    private var inPosition = false

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        }
        // Culling is turned back on at every state change and is off only while a skate animation
        // plays.
        spineObject.setUseCulling(true)
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setStateRaw(state)
        setStateArg(arg)
        if (state == 2000) {
            // stateArg indexes skateAnimations: 1 is finish and 2–5 are the skating moves.
            playTrackAnimation(0, skateAnimations[stateArg], false)
            spineObject.setUseCulling(false)
            setDirection(1)
            updateDirection(false)
        }
    }

    override fun init() {
        queueState(1001)
        queueState(1002)

        val variant = getVariantOf(this)
        if ((variant and 1u) != 0u) {
            val point = routeGraph.getNode(18).point
            actor.setWorldX(point.values[0])
            actor.setWorldZ(point.values[1])
        } else {
            queueState(1007)
            addCommand(1, 3)
            addCommand(1, 18)
        }
        addCommand(2000, 0)
        super.init()
    }

    override fun updateFrame(l: Long) {
        super.updateFrame(l)
        val dt = 0.001f * l
        if (state == 2000) {
            playAndWait(0, dt)
        }
    }

    override fun decideNextAction() {
        // After 180 s the finish animation plays and the leave sequence follows.
        if (elapsedTime > 3 * 60f || inPosition) {
            addCommand(2000, 1)
            addCommand(1, 2)
            queueState(1013)
            queueState(1006)
            queueState(5)
        } else {
            // The upper bound is exclusive, so the index is 2–5.
            val idx = random.nextInt(2, 6)
            addCommand(2000, idx)
        }
    }

    companion object
}
