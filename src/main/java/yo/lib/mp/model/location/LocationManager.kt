package yo.lib.mp.model.location

/**
 * The landscape bound to the detected geolocation.
 */
class GeoLocationInfo {
    var landscapeId: String? = null
    var landscapeOverridesLocation = false
}

/**
 * The user's locations. "#home" stands for the home location.
 */
class LocationManager {
    /** The home that the user chose, instead of the one found by geolocation. */
    private var fixedHome: String? = null
    var isGeoLocationEnabled = false
    val geoLocationInfo = GeoLocationInfo()
    var selectedId = HOME

    fun getFixedHomeId(): String? = fixedHome

    fun isFixedHomeDefined(): Boolean = fixedHome != null

    fun resolveHomeId(): String = fixedHome ?: HOME

    /** The city id that a location id stands for; null when there is none yet. */
    fun resolveCityIdOrNull(locationId: String?): String? = if (locationId == HOME) fixedHome else locationId

    companion object {
        const val HOME = "#home"
    }
}
