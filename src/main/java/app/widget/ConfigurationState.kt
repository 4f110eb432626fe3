package app.widget

import yo.lib.mp.model.location.LocationManager

/**
 * What the widget configuration screen has chosen so far.
 */
class ConfigurationState {
    var locationId: String = LocationManager.HOME
    /**
     * The hex literal exceeds Int range, so it is a Long; toInt() keeps its 32 bits.
     */
    var backgroundColor = 0x80000000.toInt()
}
