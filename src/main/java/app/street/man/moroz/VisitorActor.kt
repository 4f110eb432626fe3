package app.street.man.moroz

import app.street.creature.BouncingCreature
import app.street.creature.StreetCreatureContext
import app.street.man.ManType
import app.welrivex.Rect

/** The settings a visitor's look comes from. */
class VisitorSettings {
    var source: Any? = null
}

/**
 * A holiday visitor (Ded Moroz, Santa Claus) walking a street: he hops as he goes, with the
 * jingle of his bells, one hop a step.
 */
class VisitorActor(context: StreetCreatureContext) : BouncingCreature(context) {
    var toDisposeOnExit = true
    var variantIds: Array<String> = emptyArray()
    private val settings = VisitorSettings()
    var streetPoint: Rect? = null
        private set
    /**
     * This counts the ms since the last hop.
     */
    private var stepTime = 0L

    init {
        effectNames = arrayOf("bells-1", "bells-2")
        // He is red until setup picks his colour by type.
        body.jacketColor = CLAUS_RED
        body.shape.setSize(50f, 180f)
    }

    fun getSettings(): VisitorSettings = settings

    /** Dresses him by his kind: Ded Moroz in his blue coat, Santa Claus in red. */
    override fun setup() {
        // Every type other than MOROZ is dressed red.
        body.jacketColor = if (type == ManType.MOROZ) MOROZ_BLUE else CLAUS_RED
        super.setup()
    }

    fun setStreetPoint(value: Rect?) {
        streetPoint = value
        // A null point leaves the depth unchanged.
        if (value != null) worldZ = value.z
    }

    override fun tick(dt: Long) {
        if (isScripted) {
            stepTime += dt
            // Every 600 ms he hops once with one bell effect. The counter resets to 0, so the
            // remainder is dropped: with 250 ms ticks he hops at 750 ms.
            if (stepTime >= STEP_MS) {
                stepTime = 0
                start()
                playEffect()
            }
        }
        super.tick(dt)
    }

    private companion object {
        const val STEP_MS = 600L
        const val MOROZ_BLUE = 0x2050c0
        const val CLAUS_RED = 0xd02020
    }
}
