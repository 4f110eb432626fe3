/*
 * Adds four poles, pole2_mc to pole5_mc, each with scale 400.
 */
package village.props

import landscape.GameLocation

class PoleGroup(): GameLocation("poles_mc") {

    init {
        for (i in 2 ..5) {
            addLocation(Pole(400f, "pole${i}_mc"))
        }
    }

    companion object {
    }

}
