package yo.lib.mp.model.location

import server.LocationServer

/**
 * The landscape bound to the detected geolocation.
 */
class GeoLocationInfo {
    /** The city where the device is, when known. */
    var locationId: String? = null
    var landscapeId: String? = null
    var landscapeOverridesLocation = false
}

/**
 * Follows where the device is: the city of the geolocation, null while it is not known.
 */
class LocationTracker(private val manager: LocationManager) {
    /**
     * Reads the geolocation's city whether or not geolocation is enabled.
     */
    fun getLocationId(): String? = manager.geoLocationInfo.locationId
}

/**
 * The user's locations. "#home" stands for the home: the city of the geolocation when it is on
 * and known, else the home the user chose, else the one the location server finds for the device.
 */
class LocationManager {
    /** The home that the user chose, instead of the one found by geolocation. */
    private var fixedHome: String? = null
    var isGeoLocationEnabled = false
    val geoLocationInfo = GeoLocationInfo()
    /**
     * Starts on the home, so the app follows "#home" until the user picks a city.
     */
    var selectedId = HOME

    fun getFixedHomeId(): String? = fixedHome

    /** The location id that the app shows: the selected one. */
    fun getLocationId(): String = selectedId

    fun isFixedHomeDefined(): Boolean = fixedHome != null

    /**
     * Order: the geolocation's city, but only while geolocation is enabled. Then the chosen home.
     * Then the server's guess.
     */
    fun resolveHomeId(): String {
        val geoId = geoLocationInfo.locationId
        if (isGeoLocationEnabled && geoId != null) return geoId
        return fixedHome ?: LocationServer.findHomeId()
    }

    /** The city id that a location id stands for; null when it is not a known city. */
    fun resolveCityIdOrNull(locationId: String?): String? {
        // A null id passes through and resolves to null.
        val id = if (locationId == HOME) resolveHomeId() else locationId
        // Returns the info's id, so only ids with known info come back.
        return LocationInfoCollection.getOrNull(id)?.id
    }

    companion object {
        const val HOME = "#home"
    }
}
