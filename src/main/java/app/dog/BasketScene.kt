/*
 * Runs a grandpa actor through a basket scene around route node 36, with two extra states (2000
 * and 2001) that play the class's own animations, until rain arrives or elapsedTime passes 120.
 * onPrepare loads a separate basket skeleton into the village container. onActivate queues the
 * opening commands, and refillCommands adds the next ones. setState and onUpdate handle states
 * 2000 and up and pass lower states to GrandpaActor. The ready flag links the rain listener to
 * refillCommands.
 */
package app.dog

import app.spine.ActorModel
import app.spine.ActorBuilder
import app.math.Vector2
import app.random.WeightedPicker
import rs.lib.mp.spine.SpineObject
import app.debug.DebugFlags
import app.debug.Log

class BasketScene : GrandpaActor {
    companion object {}

    /**
     * Set by the rain listener; once true, refillCommands queues the closing sequence instead of
     * another pause and walk.
     */
    private var ready = false
    private val mood1: WoodcutterMood
    private val animNames = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    private var targetPos = Vector2(0.0f, 0.0f)
    /**
     * Reciprocal of defaultSpeed, returned by getTrackScale for both basket animations, e.g. 0.5
     * when defaultSpeed is 2.
     */
    private val speedScale = 1.0f / defaultSpeed
    /**
     * Read as targetPos in onActivate and passed as the argument of commands 14 and 11.
     */
    private val pointIndex = 36

    constructor(landscapeContext: AnimalBehavior, actorModel: ActorModel, woodcutterMood: WoodcutterMood, i: Int = 0) : super(Companion, landscapeContext, actorModel, i) {
        this.mood1 = woodcutterMood
        setTurnMode(1)
        // The listener queues command 9 at once rather than waiting for the next refillCommands.
        rainEvent.add {
            ready = true
            commandQueue.add(Pair(9, 0))
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        val actorBuilder = ActorBuilder(landscape, SpineObject(landscapeView.getSpineRenderer()))
        actorBuilder.setDirectory("grandpa")
        actorBuilder.setAtlasName("grandpa")
        actorBuilder.setSkeletonNames(arrayOf("basket.skel"))
        actorBuilder.animationName = "animation"
        val actorModel = ActorModel(landscapeView, actorBuilder)
        actorModel.visible = false
        actorModel.name = "basket"
        actorModel.scale = 1.0f
        actorModel.whenReady {
            val villageView = villageView
            // Attaching is skipped if the village view is gone or disposed by the time loading
            // finishes.
            if (villageView != null && !villageView.isDisposed) {
                villageView.getContainer()?.addChild(actorModel)
            }
        }
        // It joins the stage only once ready, so it loads now rather than on its first frame.
        actorModel.load()
    }

    override fun getRotationAnimation(str: String, z: Boolean): String? {
        // Both basket animations turn with the generic rotation/rotation when z is true and have
        // no rotation animation otherwise.
        return if (str == this.animNames[0] || str == this.animNames[1]) {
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

    override fun setState(i: Int, i2: Int) {
        if (DebugFlags.enabled && debugEnabled) {
            Log.debug("===" + this.actor.name + ".setState(" + describeState(i) + ", " + i2 + ")")
        }
        if (i < 2000) {
            super.setState(i, i2)
            return
        }
        state = i
        stateArg = i2
        if (i == 2000 || i == 2001) {
            // 2000 plays animNames[0] and 2001 plays animNames[1], once, on track 0; any other
            // state from 2000 up is only stored.
            playAnimation(0, this.animNames[i - 2000], false)
        }
    }

    override fun onActivate() {
        this.targetPos = routeGraph.getNode(this.pointIndex).position
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1002, 0))
        // An odd variant places the actor straight on node 36. An even one queues the approach,
        // adding 1009 only when the mood reports firewood time.
        if ((getVariant() and 1) != 0) {
            this.actor.worldX = this.targetPos.data[0]
            this.actor.worldZ = this.targetPos.data[1]
        } else {
            commandQueue.add(Pair(1007, 0))
            if (this.mood1.isTimeForFirewood()) {
                commandQueue.add(Pair(1009, 0))
            }
            commandQueue.add(Pair(14, this.pointIndex))
        }
        // Blocking and the basket attachment happen before super.onActivate, which runs last.
        setChangeBlocked(true)
        attachItemToHand(1, 1, "basket", 0.0f, 1.0f, Vector2(0.0f, -45.0f))
        super.onActivate()
    }

    override fun onUpdate(j: Long) {
        super.onUpdate(j)
        val f = j.toFloat() / 1000.0f
        val state2: Int = state
        // The extra states play through this class, so their track is advanced here, with the tick
        // divided by 1000.
        if (state2 == 2000 || state2 == 2001) {
            updateTrack(0, f)
        }
    }

    override fun refillCommands() {
        // Closing sequence; speedMultiplier goes back to 1 from the 0.6 used while walking the
        // row.
        if (ready || elapsedTime > 120.0f) {
            commandQueue.add(Pair(14, 2))
            addCommand(1013)
            commandQueue.add(Pair(1006, 0))
            commandQueue.add(Pair(5, 0))
            speedMultiplier = 1.0f
            return
        }
        // Three equally weighted outcomes: 1 queues state 2000, 2 queues 2001, and 0 adds no
        // pause.
        val intValue = WeightedPicker(arrayOf(Pair(1.0f, 0), Pair(1.0f, 1), Pair(1.0f, 2))).pick()
        if (intValue != 1) {
            if (intValue == 2) {
                commandQueue.add(Pair(2001, 0))
            }
        } else {
            commandQueue.add(Pair(2000, 0))
        }
        // Distance from the walk target back to node 36 on x, e.g. target x 1000 and walk target x
        // 200 give 800.
        val worldX = this.targetPos.data[0] - walkTarget().data[0]
        val z = this.actor.direction == 2
        // keep walking along the row unless the actor has left it in its facing direction
        if (!(worldX > 700.0f && z || worldX < 0.0f && !z)) {
            // For example, 300 while facing direction 2 gives -50 - 300 = -350, then command 11
            // with node 36 at speed 0.6.
            commandQueue.add(Pair(12, (if (z) -50 else 50) - worldX.toInt()))
            commandQueue.add(Pair(11, this.pointIndex))
            speedMultiplier = 0.6f
            return
        }
        // Command 1008 gets 1 for direction 2 and 0 otherwise; e.g. 800 while facing direction 2
        // ends up here.
        commandQueue.add(Pair(1008, if (z) 1 else 0))
    }

    override fun describeState(i: Int): String {
        return if (i == 2000) {
            "IT_SEEMS"
        } else if (i != 2001) {
            super.describeState(i)
        } else {
            "PLUCK"
        }
    }
}
