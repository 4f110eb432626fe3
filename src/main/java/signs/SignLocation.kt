package signs

import landscape.GameLocation
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * A lit prop: its art, and its light when it has one, coloured by the landscape's light at its
 * distance (the second number: 400 for poles, 20 and 100 for signs).
 */
open class SignLocation(name: String, distance: Float) : GameLocation(name) {
    init {
        maxDistance = distance
    }

    /** Colours the prop's body_mc, or the whole prop when it has no body. */
    open fun updateLight() {
        // When body_mc exists, only it takes the colour, and the prop's other children keep
        // theirs.
        applyLandscapeColor(container.getChildByNameOrNull("body_mc") ?: container, season)
    }

    override fun onInit() {
        updateLight()
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        // Recolours on a full change or a light change, not on other changes.
        if (delta.all || delta.light) {
            updateLight()
        }
    }
}
