package tb

import app.street.man.Man
import app.street.man.ManBody
import landscape.SpineStateHost
import sound.SoundManager

/** The landscape view as a creature reaches it: its sound effects and its width. */
class CreatureView(private val view: SpineStateHost) {
    /**
     * Returns itself: the view serves as its own context.
     */
    fun getContext(): CreatureView = this

    fun getEffectSystem(): SoundManager? = view.screen.getSoundManager()

    fun getViewWidth(): Float = view.viewWidth
}

/**
 * A creature of the landscape: a man-like actor in world coordinates, projected by the landscape's
 * camera, scripted by its behaviours.
 */
open class Creature(val context: CreatureContext) : Man(context, ManBody()) {
    val landscapeView = CreatureView(context.view)
    var isScripted = false
        private set

    init {
        // World to screen: x scales about the camera centre, y rises from the ground line at depth
        // z. With scale 0.5, x 100 lands 50 right of centre.
        setProjector { x, y, z, out ->
            val view = context.view
            val scale = view.scaleAt(z)
            out.x = view.cameraSettings.getCenterX() + x * scale
            out.y = view.groundYAt(z) - y * scale
            // The projector returns the depth scale it used.
            scale
        }
    }

    /**
     * The display x after projection, not worldX.
     */
    val screenX: Float
        get() = x

    fun setScripted(value: Boolean) {
        isScripted = value
    }

    fun getWidth(): Float = body.shape.width

    /** Puts the creature in its container. */
    fun enter() {
        // The parent check avoids adding twice; the projection is refreshed on every call so the
        // shown place matches worldX.
        if (parent == null) context.getContainer().addChild(this)
        updateProjection()
    }
}

/**
 * A behaviour driving a creature: from its start x it walks the creature across to the other side
 * of the view and beyond, then it is finished.
 */
open class CreatureBehavior(val creature: Creature) : app.script.ScriptComponent() {
    var finished = false
        private set
    private var startX = 0f
    private var endX = 0f

    fun setStartX(value: Float) {
        startX = value
    }

    override fun doStart() {
        onActivate()
    }

    override fun doFinish() {
        onDeactivate()
    }

    protected open fun onActivate() {
        finished = false
        creature.worldX = startX
        // The end mirrors the start about 0; a start of 0 gives an empty walk that finishes on the
        // first tick.
        endX = -startX
        // 2 when walking towards larger x, else 1.
        creature.direction = if (endX > startX) 2 else 1
        creature.enter()
    }

    protected open fun onDeactivate() {}

    override fun doTick(delta: Long) {
        // 70 units a second: a 16 ms tick moves 1.12.
        val step = SPEED * delta / 1000f
        val dx = endX - creature.worldX
        // Snapping once within a step keeps the creature from overshooting and jittering about
        // endX.
        if (kotlin.math.abs(dx) <= step) {
            creature.worldX = endX
            finished = true
            finish()
            return
        }
        creature.worldX += if (dx > 0) step else -step
    }

    private companion object {
        const val SPEED = 70f
    }
}
