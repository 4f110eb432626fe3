package app.street.creature

import app.welrivex.Street
import rs.lib.mp.gl.actor.Actor2d
import tb.CreatureBehavior

/**
 * Brings the creature onto the street from one of its ends: side 1 starts before the street start,
 * side 2 past the street end; side 0 picks side 2 when the creature's direction is 2, otherwise side 1.
 * */
class StreetEntryBehavior(
    creature: BouncingCreature,
    private val street: Street
) : CreatureBehavior(creature) {
    private var side: Int = 0
    @JvmField
    var exitOnLeave: Boolean = true

    fun setSide(side: Int) {
        this.side = side
    }

    /**
     * Only a behaviour with a side set, deactivated before finishing, reports the creature as
     * exited.
     */
    override fun onDeactivate() {
        super.onDeactivate()
        creature.setScripted(false)
        if (!finished && side != 0 && exitOnLeave) {
            creature.exited()
        }
    }

    override fun onActivate() {
        creature.setScripted(true)
        if (side == 0) {
            // The chosen side is kept, so later activations and onDeactivate see 1 or 2, not 0.
            side = when {
                creature.getDirection() == Actor2d.DIRECTION_RIGHT -> 2
                else -> 1
            }
        }
        if (side == 1) {
            // Half the width beyond the end keeps the creature off screen when it starts.
            setStartX(street.startX - creature.getWidth() / 2)
        } else if (side == 2) {
            setStartX(street.endX + creature.getWidth() / 2)
        }
        // The start X is set before the base activation runs.
        super.onActivate()
    }
}
