/*
 * Sends the grandpa across the screen on a sled along a fixed sub-route. It starts from a point
 * level with the left or right screen edge, shifted 35 units in x, and queues command 15 with the
 * sub-route's end node on the other side. Speed rises with mood through computedSpeed, which
 * serves both as the walk track scale and inside getAnimationSpeed. The extra actor, set up in
 * onPrepare, plays an idle and wave sequence before joining the stage.
 */
package app.dog

import app.color.ColorTransform as ColorTransformUtil
import app.math.Vector2
import app.path.PathTrack
import app.spine.ActorModel
import rs.lib.mp.pixi.Point
import rs.lib.mp.spine.SpineObject

/**
 * Attaches the "pig" actor to the "sled" slot and makes speed follow the mood level. The pig is
 * removed again in hideActor.
 */
class SledScene(script: AnimalBehavior?, obj: ActorModel, private val mood: WoodcutterMood, variant: Int = 0) : GrandpaActor(Companion, script, obj, variant) {
    private val animationNames = arrayOf("sled/walk")
    /**
     * The two end nodes of the sub-route list; a left start queues the last one and a right start
     * the first.
     */
    private val frameSequence = arrayOf(24, 22)

    private fun getExtraSpineObject(): SpineObject? {
        return (villageView?.extraActor?.getBody()?.getDisplayObject() as? SpineObject)
    }

    /**
     * (0.25 × mood + 1) / defaultSpeed; e.g. mood 2 with defaultSpeed 1 gives 1.5.
     */
    private val computedSpeed: Float
        get() {
            var speed = 0.25f * mood.mood + 1.0f
            speed /= defaultSpeed
            return speed
        }

    override fun onPrepare() {
        super.onPrepare()
        val h = villageView ?: return
        val c = h.extraActor ?: return
        // Once the extra actor is ready and the view is not disposed, its spine plays idle three
        // times, then a wave, then a looping idle, and the actor is added to the stage.
        c.whenReady {
            if (h.isDisposed) return@whenReady

            val obj = getExtraSpineObject()
            if (obj != null) {
                obj.setPlaying(true)
                for (i in 0..2) {
                    obj.setAnimation(0, "sled/idle", false, i > 0)
                }
                obj.setAnimation(0, "sled/wave", false, true)
                obj.setAnimation(0, "sled/idle", true, true)
            }
            h.getPixiRoot().addChild(c)
        }
    }


    override fun getTrackScale(trackId: Int, name: String): Float {
        if (this.animationNames.contains(name)) {
            return this.computedSpeed
        }
        return super.getTrackScale(trackId, name)
    }

    override fun getAnimationSpeed(): Float {
        val entry = spineObject.state.getCurrent(0)
        // No animation on track 0 means no movement.
        if (entry == null || entry.animationName == null) {
            return 0.0f
        }
        val anim = entry.animationName
        if (anim == this.animationNames[0]) {
            // The walk moves at walkSpeed scaled by the same mood factor that sets its track
            // scale.
            return this.walkSpeed * computedSpeed
        }
        return super.getAnimationSpeed()
    }


    override fun hideActor() {
        super.hideActor()
        removeAttachment("pig", "sled")
    }

    /**
     * Lazy, so super.routeGraph is read on first use and not during construction.
     */
    override val routeGraph: PathTrack by lazy {
        super.routeGraph.subtrack(listOf(24, 5, 0, 23, 1, 21, 22))
    }

    init {
        setTurnMode(1)
    }

    override fun onActivate() {
        queueCommand(1001)
        queueCommand(1002)
        // 0 starts at the left edge, 1 at the right.
        val i = random.nextInt(2)
        val c = container ?: throw IllegalStateException("Required value was null.")
        when (i) {
            0 -> {
                val screenX = 0.0f
                val r1 = Point(screenX, 0.0f)
                // Five rounds of projecting z onto the route and setting screenX to the edge
                // point, each starting from the position the last one left.
                for (index in 0 until 5) {
                    val j = Vector2(actor.worldX, actor.worldZ)
                    val projection = routeGraph.findClosestPoint(j)
                    actor.worldZ = projection.getData()[1]
                    actor.screenX = c.globalToLocal(r1).x
                }
                // Shifts x by -35 from the left-edge point and faces direction 2.
                actor.worldX -= 35.0f
                setDirection(2)
                addCommand(12, 100)
                addCommand(15, frameSequence.last())
            }
            1 -> {
                val screenX = landscapeView.getLandscape().getStateHost().getWidth()
                val r1 = Point(screenX, 0.0f)
                for (index in 0 until 5) {
                    val j = Vector2(actor.worldX, actor.worldZ)
                    val projection = routeGraph.findClosestPoint(j)
                    actor.worldZ = projection.getData()[1]
                    actor.screenX = c.globalToLocal(r1).x
                }
                // Shifts x by +35 from the right-edge point and faces direction 1, with the
                // opposite sign on command 12.
                actor.worldX += 35.0f
                setDirection(1)
                addCommand(12, -100)
                addCommand(15, frameSequence.first())
            }
            else -> throw Exception("Unknown start type: $i")
        }

        // Uses the same "sled"/"pig" names that hideActor removes.
        addAttachment("sled", "sled", 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f, false, "pig")
        spineObject.setSlotColorTransform("wite", ColorTransformUtil.create(1.0f))
        super.onActivate()
        spineObject.setUseCulling(false)
    }

    /**
     * Once the queue is used up, only command 5 follows.
     */
    override fun refillCommands() {
        queueCommand(5)
    }

    /**
     * Every walk uses the sled animation, whatever f and z are.
     */
    override fun getWalkAnimation(f: Float, z: Boolean): String {
        return this.animationNames[0]
    }

    companion object
}
