/*
 * Runs a shaman ritual as state 2000. The actor walks to a spot between two route nodes, or starts
 * there on odd variants, and plays start, idle and dance with the buben actor attached to its
 * hand. State 2000's argument indexes animationNames, and onUpdate leaves that state when track 0
 * completes. Rain during the ritual replaces the queue with finish and a joy jump and raises the
 * mood; otherwise refillCommands queues finish once the list runs out.
 */
package app.dog

import app.debug.DebugFlags
import app.debug.Log
import app.spine.ActorBuilder as SpineActorLoader
import app.math.Vector2
import app.spine.ActorModel
import rs.lib.mp.spine.SpineObject

class ShamanScene(script: AnimalBehavior?, obj: ActorModel, private val mood: WoodcutterMood, variant: Int = 0) : GrandpaActor(Companion, script, obj, variant) {

    /**
     * Track scale for its own animations: the inverse of defaultSpeed, e.g. 0.5 when defaultSpeed
     * is 2.
     */
    private val speedScale = 1.0f / defaultSpeed

    private val animationNames = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )

    init {
        setTurnMode(1)
        rainEvent.add {
            startShamanAction()
        }
    }

    private fun startShamanAction() {
        // Acts only while track 0 plays a ritual animation, so rain at any other time changes
        // nothing.
        if (!this.animationNames.contains(trackAnimations[0])) return
        commandQueue.clear()
        addCommand(2000, 1)
        addCommand(2000, 4)
        addCommand(14, 2)
        queueCommand(1013)
        queueCommand(1006)
        queueCommand(5)
        mood.addMood(0.5f)
    }

    override fun onPrepare() {
        super.onPrepare()

        // Builds the hidden buben actor that onActivate attaches to the hand. It joins the stage
        // only if the view still exists and is not disposed.
        val a = SpineActorLoader(landscape, SpineObject(landscapeView.getSpineRenderer()))
        a.setSkinNames("grandpa")
        a.textureRoot = "grandpa"
        a.setSkeletonNames(arrayOf("buben.skel"))
        a.animationName = "animation"

        ActorModel(landscapeView, a).also {
            it.visible = false
            it.name = "buben"
            it.setScale(1f)
            it.whenReady {
                val vh = villageView ?: return@whenReady
                if (!vh.isDisposed) {
                    vh.getPixiRoot()?.addChild(it)
                }
            }
            // It joins the stage only once ready, so it loads now rather than on its first frame.
            it.load()
        }

    }

    override fun getRotationAnimation(walkAnim: String, y: Boolean): String? {
        if (this.animationNames.contains(walkAnim)) {
            // Ritual animations rotate only when y is set; otherwise they turn with no animation.
            if (y) {
                return "rotation/rotation"
            }
            return null
        }
        return super.getRotationAnimation(walkAnim, y)
    }


    override fun getTrackScale(i: Int, name: String): Float {
        if (this.animationNames.contains(name)) {
            return this.speedScale
        }
        return super.getTrackScale(i, name)
    }

    override fun setState(i: Int, i1: Int) {
        if (DebugFlags.enabled && debugEnabled) Log.debug("===${actor.name}.setState(${describeState(i)}, $i1)")
        if (i < 2000) {
            super.setState(i, i1)
            return
        }
        state = i
        stateArg = i1
        if (i == 2000) {
            // stateArg picks the animation: 0 start, 1 finish, 2 idle, 3 dance, 4 joy jump.
            playTrackAnimation(0, this.animationNames[stateArg], false)
            val j = Vector2(0.0f)
            velocity.getData()[0] = j.getData()[0]
            velocity.getData()[2] = j.getData()[1]
        }
    }

    override fun onActivate() {
        // Either node 2 toward node 0 or node 3 toward node 1.
        val pair = mapOf(2 to 0, 3 to 1).entries.random()

        val vb = 0.2f * random.nextFloat() + 0.4f
        // The offset back from the target node is 40–60% of the node-to-node vector. For nodes 60
        // apart and vb 0.5, vc is 30, so an odd variant stands 30 short of the target.
        val vc = this.routeGraph.getNode(pair.value).getPosition().minus(this.routeGraph.getNode(pair.key).getPosition()).times(vb)
        queueCommand(1001)
        queueCommand(1002)
        if ((getVariant() and 1) != 0) {
            val j1 = this.routeGraph.getNode(pair.value).getPosition().minus(vc)
            actor.worldX = j1.getData()[0]
            actor.worldZ = j1.getData()[1]
        } else {
            queueCommand(1007)
            if (mood.isTimeForFirewood()) addCommand(1009, 0)
            if (pair.value == 1) addCommand(1, 3)
            // Even variants walk there instead, with the offset negated and truncated: vc (30, 0)
            // gives 12 → -30 and 13 → 0.
            addCommand(12, -vc.getData()[0].toInt())
            addCommand(13, -vc.getData()[1].toInt())
            addCommand(11, pair.value)
        }
        addCommand(2000, 0)
        addCommand(2000, 2)
        addCommand(2000, 3)
        // Idle is repeated in about half of the activations.
        if (random.nextBoolean()) addCommand(2000, 2)
        setChangeBlocked(true)
        attachItemToHand(1, 0, "buben", 0.0f, 1.0f, Vector2(0f, -25f))
        super.onActivate()
    }

    override fun onUpdate(m: Long) {
        super.onUpdate(m)
        val f = m / 1000.0f

        when (getState2()) {
            2000 -> simpleStateUpdateWaitTrack(0, f)
        }
    }


    /**
     * Same tail as the rain path, without the joy jump or the mood gain.
     */
    override fun refillCommands() {
        addCommand(2000, 1)
        addCommand(14, 2)
        queueCommand(1013)
        queueCommand(1006)
        queueCommand(5)
    }


    override fun describeState(i: Int): String {
        return if (i == 2000) "ACTION" else super.describeState(i)
    }

    companion object
}
