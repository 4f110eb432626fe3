/*
 * Drives a skiing actor along a fixed subtrack of the base route. On start it picks one of two
 * screen edges at random, snaps onto the subtrack there and queues its opening commands before the
 * base start runs. Both ski animations share one mood-based speed factor, and the mood stage
 * decides whether pushing is ever chosen.
 */
package app.dog

import app.spine.ActorModel
import app.math.Vector2
import app.path.PathTrack
import rs.lib.mp.pixi.Point

class SkiActor(script: AnimalBehavior, obj: ActorModel, mood: WoodcutterMood, variant: Int = 0) :
    GrandpaActor(Companion, script, obj, variant) {
    private val myMood = mood
    private val myAnimNames = arrayOf("ski/push", "ski/walk")
    private val myFrames = arrayOf(24, 22)
    /**
     * Built once on first use from the base track's nodes in this order; every reader of routeGraph,
     * including the start projection, follows this subtrack.
     */
    private val myDebugSkiPath by lazy { super.routeGraph.subtrack(listOf(24, 5, 0, 23, 1, 21, 22)) }

    init {
        setTurnMode(1)
        this.setDamping(1f)
    }

    override val routeGraph: PathTrack get() {
        return myDebugSkiPath
    }

    /**
     * The mood scale raises speed linearly and is divided by defaultSpeed: a mood scale of 1 gives
     * 1.20000005 / defaultSpeed, and 0 gives 1 / defaultSpeed.
     */
    private fun computeSpeedScale(): Float {
        return (1.0f + 0.20000005f * myMood.getMoodScale()) / defaultSpeed
    }

    override fun getTrackScale(index: Int, name: String): Float {
        if (name in myAnimNames) {
            return computeSpeedScale()
        }
        return super.getTrackScale(index, name)
    }

    override fun getAnimationSpeed(): Float {
        // Only track 0 is read, and with nothing playing there the speed is 0. Push uses 1.75 and
        // walk 0.75 times walkSpeed, each multiplied by the mood scale.
        return when (spineObject.state.getCurrent(0)?.animationName) {
            null -> 0f
            myAnimNames[0] -> 1.75f * walkSpeed * computeSpeedScale()
            myAnimNames[1] -> 0.75f * walkSpeed * computeSpeedScale()
            else -> super.getAnimationSpeed()
        }
    }

    override fun onStart() {
        addCommand(1001)
        addCommand(1002)
        val startType = random.nextInt(2)
        val view = checkNotNull(container)
        when (startType) {
            0 -> {
                val globalPoint = Point(0f, 0f)
                // Each pass reads worldX and worldZ afresh, so every projection starts from the
                // values the previous pass left behind.
                repeat(5) {
                    val position = Vector2(actor.worldX, actor.worldZ)
                    val projected = routeGraph.findClosestPoint(position)
                    actor.worldZ = projected.toFloatArray()[1]
                    actor.screenX = view.globalToLocal(globalPoint).x
                }
                // Type 0 uses the global x 0 edge, lowers worldX by 45, and queues 50 and the last
                // frame value, 22. Type 1 mirrors this from the landscape width with +45, -50 and
                // 24.
                actor.worldX = actor.worldX - 45f
                setDirection(2)
                addCmd(12, 50)
                addCmd(15, myFrames.last())
            }
            1 -> {
                val globalPoint = Point(landscapeView.getWidth(), 0f)
                repeat(5) {
                    val position = Vector2(actor.worldX, actor.worldZ)
                    val projected = routeGraph.findClosestPoint(position)
                    actor.worldZ = projected.toFloatArray()[1]
                    actor.screenX = view.globalToLocal(globalPoint).x
                }
                actor.worldX = actor.worldX + 45f
                setDirection(1)
                addCmd(12, -50)
                addCmd(15, myFrames.first())
            }
            else -> throw Exception("Unknown start type: $startType")
        }
        super.onStart()
    }

    override fun refillCommands() {
        addCommand(5)
    }

    override fun getWalkAnimation(speed: Float, force: Boolean): String {
        // Stage 1 always walks. Any other stage picks push or walk at random, and speed and force
        // are ignored.
        val result = if (myMood.getMoodStage() == 1) {
            myAnimNames[1]
        } else {
            myAnimNames.random()
        }
        return result
    }

    companion object {
    }
}
