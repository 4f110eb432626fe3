package yo.lib.mp.model.location

/**
 * The user's locations.
 */
class LocationManager {
    /** The home that the user chose, instead of the one found by geolocation. */
    private var fixedHome: String? = null

    fun getFixedHomeId(): String? = fixedHome

    fun isFixedHomeDefined(): Boolean = fixedHome != null
}
