package app.street.vehicle

import app.street.man.Man
import app.welrivex.StreetSceneContext
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.Quad

/**
 * A vehicle driving along its street from one end to the other at vx art units a second, with
 * its driver and passenger seated on it; past the far end it leaves.
 */
abstract class Vehicle(val context: StreetSceneContext) : Actor2d() {
    /**
     * The vehicle stands still until vx is set.
     */
    var vx = 0f
    abstract val defaultSpeed: Float
    var driver: Man? = null
        private set
    var passenger: Man? = null
        private set
    protected val body = Quad()
    private var forward = true
    var isDriving = false
        private set

    /** Builds the vehicle's art. */
    open fun prepare() {
        body.name = "body"
        body.setSize(160f, 70f)
        body.x = -80f
        body.y = -70f
        addChild(body)
        // The vehicle starts at the street's start depth. placeOnStreet sets the depth again.
        worldZ = context.street.startZ
    }

    fun setDriver(man: Man) {
        driver = man
        seat(man, 10f)
    }

    fun setPassenger(man: Man) {
        passenger = man
        seat(man, -40f)
    }

    private fun seat(man: Man, x: Float) {
        man.x = x
        man.y = -40f
        // The man becomes the vehicle's child, so he moves with it. The driver sits at x 10 and
        // the passenger at x -40, both 40 units up.
        addChild(man)
    }

    /** At the street's start going forward (to the right), else at its end. */
    fun placeOnStreet(forward: Boolean) {
        this.forward = forward
        val street = context.street
        worldZ = street.startZ
        worldX = if (forward) street.startX else street.endX
        direction = if (forward) Actor2d.DIRECTION_RIGHT else Actor2d.DIRECTION_LEFT
    }

    fun start() {
        isDriving = true
        context.welriVex.addVehicle(this)
    }

    override fun tick(deltaMs: Long) {
        if (isDriving) {
            // Example: at vx 400 and a 16 ms tick, the vehicle moves 6.4 units.
            worldX += (if (forward) vx else -vx) * deltaMs / 1000f
            val street = context.street
            // Going past either end makes the vehicle leave. A vehicle standing exactly on an end
            // stays.
            if (worldX > street.endX || worldX < street.startX) {
                isDriving = false
                context.welriVex.removeVehicle(this)
                // The vehicle is removed and the base tick is skipped for this frame.
                return
            }
        }
        super.tick(deltaMs)
    }
}

/** A motorbike. */
class Harley(context: StreetSceneContext) : Vehicle(context) {
    override val defaultSpeed = 400f

    override fun prepare() {
        super.prepare()
        body.color = 0x202020
    }
}

/** A scooter, in one of a few colours. */
class Vespa(context: StreetSceneContext) : Vehicle(context) {
    override val defaultSpeed = 250f
    /**
     * The colour is chosen once per vehicle, uniformly from COLORS.
     */
    private val color = COLORS[kotlin.random.Random.nextInt(COLORS.size)]

    fun getColor(): Int = color

    override fun prepare() {
        super.prepare()
        body.color = color
    }

    private companion object {
        val COLORS = intArrayOf(0x9ad0c0, 0xe05040, 0xf0e0b0, 0x5080d0)
    }
}
