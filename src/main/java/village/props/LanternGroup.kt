/*
 * Creates eight lanterns, lantern1_mc to lantern8_mc, each with a maximum distance of 400.
 */
package village.props

import landscape.GameLocation

class LanternGroup(): GameLocation("lanterns_mc") {

    init {
        for (i in 1 ..8) {
            addLocation(Lantern(400f, "lantern${i}_mc"))
        }
    }

    companion object {
    }

}
