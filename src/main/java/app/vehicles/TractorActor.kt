/*
 * Drives a tractor across the landscape on a fixed route, optionally towing a cistern or cart
 * trailer. onStart draws the trailer type and cistern skin, places the tractor just off one screen
 * edge, queues its commands and pushes it with an initial impulse. onPrepare reads that trailer
 * type and loads the matching trailer skeleton, storing it in cart only once it is ready. From
 * then on onUpdate keeps the cart trailing the tractor, and hideActor removes and disposes it; by
 * night onUpdate also lights the headlight slots.
 */
package app.vehicles

import app.walk.WalkingSpineActor
import app.spine.ActorBuilder
import app.color.ColorTransform as ColorTransformUtil
import app.debug.DebugFlags
import app.debug.Log
import app.util.NumberUtil
import app.math.Vector2
import app.path.PathTrack
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.spine.SpineObject
import app.spine.ActorModel as SkeletonCreature

/**
 * startType 0 enters from the left edge and 1 from the right; onStart throws on any other value.
 */
class TractorActor(skeletonCreature: SkeletonCreature, private var startType: Int) :
    WalkingSpineActor(Companion, skeletonCreature) {
    private var cart: SkeletonCreature? = null
    /**
     * 0 means no trailer, 1 a cistern, 2 a cart; onStart draws it uniformly from 0 to 2.
     */
    private var trailerType = 0
    /**
     * These names are passed to setAnimation and getWalkAction: index 1 on track 1 after each
     * state change, 0 as the normal walk action and 2 in winter.
     */
    private val skinNames = arrayOf("default", "lights", "dirt_winter")
    /**
     * onStart sets these slots to color transform 0, and onUpdate switches them between 0 and
     * 0.75.
     */
    private val lightSlots = arrayOf("Light_2/Light_R_2", "light_line2", "Light_2/Light_L_3", "light_line")
    /**
     * The last value is the argument of command 15 for a left start, and the first value is used
     * for a right start.
     */
    private val frameIndices = arrayOf(24, 22)
    /**
     * Only a cistern trailer applies this skin, and it stays empty when the trailer is another
     * type.
     */
    private var skin = ""

    init {
        setTurnMode(2)
        this.turnRate = 1.0f
        this.walkSpeed = 600.0f
        this.minAccel = 1.0f
        this.maxAccel = 1.0f
        this.damping = 4.0f
    }

    override fun onPrepare() {
        super.onPrepare()
        when (this.trailerType) {
            1 -> {
                // The skeleton loads asynchronously, and cart is assigned only inside whenReady,
                // so onUpdate and hideActor ignore the trailer until it has loaded.
                val actorContext = ActorBuilder(this.creature.landscape, SpineObject(this.creature.spineManager)).apply {
                    setName("tractor")
                    setDirectory("tractor")
                    setSkeletonFiles(arrayOf("cistern.skel"))
                    setDefaultAnimation("move")
                }
                val actorModel = SkeletonCreature(this.creature, actorContext).apply {
                    scale = this@TractorActor.actor.scale
                    whenReady {
                        this@TractorActor.villageView?.actorLoader?.applyCartShadow(this)
                        // The skin is set before the move animation starts, so the first drawn
                        // frame already shows the chosen cistern.
                        actorContext.spineObject.skeleton.setSkin(this@TractorActor.skin)
                        actorContext.spineObject.setAnimation(0, "move", true, false)
                        this@TractorActor.container?.addChild(this)
                        this@TractorActor.cart = this
                    }
                }
            }
            2 -> {
                val actorContext2 = ActorBuilder(this.creature.landscape, SpineObject(this.creature.spineManager)).apply {
                    setName("tractor")
                    setDirectory("tractor")
                    setSkeletonFiles(arrayOf("cart.skel"))
                    setDefaultAnimation("move")
                }
                val actorModel2 = SkeletonCreature(this.creature, actorContext2).apply {
                    scale = this@TractorActor.actor.scale
                    whenReady {
                        this@TractorActor.villageView?.actorLoader?.applyCartShadow(this)
                        actorContext2.spineObject.setAnimation(0, "move", true, false)
                        this@TractorActor.container?.addChild(this)
                        this@TractorActor.cart = this
                    }
                }
            }
        }
    }

    override fun setState2(state: Int, flags: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + describeState(state) + ", " + flags + ")")
        }
        // States of 1000 or more are logged but then dropped, so neither the parent state change
        // nor the lights animation runs.
        if (state >= 1000) {
            return
        }
        super.setState2(state, flags)
        // Every accepted state change restarts the lights animation on track 1, on top of the walk
        // on track 0.
        setAnimation(1, skinNames[1])
    }

    override fun getWalkAction(): String {
        if (this.creature.landscape.seasonModel.seasonId == "winter") {
            return skinNames[2]
        }
        return skinNames[0]
    }

    override fun hideActor() {
        super.hideActor()
        // cart is null until the trailer is ready, and the isDisposed check keeps an already
        // disposed trailer from being removed or disposed again.
        this.cart?.let {
            if (!it.isDisposed) {
                container?.removeChild(it)
                it.dispose()
            }
        }
    }

    /**
     * Computed once on first access and then reused; it restricts the parent route to the listed
     * nodes.
     */
    override val routeGraph: PathTrack by lazy {
        super.routeGraph.subtrack(listOf(24, 5, 0, 23, 1, 21, 22))
    }

    override fun onStart() {
        commandQueue.clear()
        spineObject.alpha = 1.0f
        trailerType = random.nextInt(3)
        if (trailerType == 1) {
            // A right-edge start always gets Cistern_3, while a left start picks any of the three
            // at random.
            val cisternSkins = if (startType == 1) listOf("Cistern_3") else listOf("Cistern_1", "Cistern_2", "Cistern_3")
            skin = cisternSkins.random()
        }
        // The container must be set before onStart; otherwise this throws IllegalStateException.
        val c: DisplayObjectContainer = container ?: error("Required value was null.")
        when (startType) {
            0 -> {
                val screenTarget = Point(0f, 0f)
                // Snap the actor onto the route at the left screen edge
                repeat(5) {
                    // Each pass reads the position left by the previous pass, so the route lookup
                    // and the screen-X reset are repeated rather than done once.
                    val worldVector = Vector2(actor.worldX, actor.worldZ)
                    val routePoint = routeGraph.findClosestPoint(worldVector)
                    actor.worldZ = routePoint.toArray()[1]
                    actor.screenX = c.globalToLocal(screenTarget).x
                }
                // The tractor is moved a further 110 world units left, so it starts fully off
                // screen and drives in.
                actor.worldX -= 110f
                setDirection(2)
                addCommand(12, 200)
                addCommand(15, frameIndices.last())
            }
            1 -> {
                val screenTarget2 = Point(creature.landscape.stage.width, 0f)
                // Snap the actor onto the route at the right screen edge
                repeat(5) {
                    val worldVector = Vector2(actor.worldX, actor.worldZ)
                    val routePoint = routeGraph.findClosestPoint(worldVector)
                    actor.worldZ = routePoint.toArray()[1]
                    actor.screenX = c.globalToLocal(screenTarget2).x
                }
                // This mirrors the left start: 110 units past the right edge, facing the other
                // way, with command 12 given -200 instead of 200.
                actor.worldX += 110f
                setDirection(1)
                addCommand(12, -200)
                addCommand(15, frameIndices.first())
            }
            else -> throw Exception("Unknown start type: $startType")
        }
        // The push is horizontal with magnitude walkSpeed (600), its sign taken from direction,
        // and it is damped by damping (4).
        addImpulse(Vector2(walkSpeed * NumberUtil.sign(direction).toFloat(), 0f), damping)
        // All light slots start switched off, and onUpdate may turn them on later.
        for (slot in lightSlots) {
            spineObject.setSlotColorTransform(slot, ColorTransformUtil.create(0.0f), true)
        }
        super.onStart()
        refreshSkeleton()
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        when (state) {
            // Lights are refreshed only in states 1, 10 and 11; any other state keeps the last
            // transform.
            1, 10, 11 -> {
                val colorTransform2: FloatArray = if (creature.landscape.lightModel.isNight()) ColorTransformUtil.create(0.75f) else ColorTransformUtil.create(0.0f)
                for (slot in lightSlots) {
                    spineObject.setSlotColorTransform(slot, colorTransform2, true)
                }
            }
        }
        val actorModel = this.cart ?: return
        val directionFactor: Float = NumberUtil.sign(actor.direction).toFloat()
        actorModel.direction = actor.direction
        // The cart sits 130 units behind along the facing direction: with worldX 500 and a
        // positive sign it goes to 370. Its worldZ is offset by 1 from the tractor's.
        actorModel.worldX = actor.worldX - directionFactor * 130.0f
        actorModel.worldY = actor.worldY
        actorModel.worldZ = actor.worldZ + 1.0f
    }

    /**
     * Instead of queuing new commands when the queue runs out, this switches to state 5.
     */
    override fun refillCommands() {
        setState(5)
    }

    companion object
}
