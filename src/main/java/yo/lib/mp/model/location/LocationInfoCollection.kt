package yo.lib.mp.model.location

/**
 * What the server tells of a city.
 */
class LocationInfo(val id: String) {
    /** The landscape of the city, "#global" when it follows the app's default, null when it has none. */
    var landscapeId: String? = null
    /** Hours from GMT. */
    var timeZone = 0f
    var isRussia = false
    var isBelarus = false
    var isEmigrant = false
    /** Days of the year (1-based) by kind of notable date. */
    val notableDates = mutableMapOf<Int, Set<Int>>()

    fun findLandscapeId(): String? = landscapeId

    fun isNotableDate(dayOfYear: Int, kind: Int): Boolean = notableDates[kind]?.contains(dayOfYear) == true
}

/**
 * The cities' info, by id.
 */
object LocationInfoCollection {
    private val infos = mutableMapOf<String, LocationInfo>()

    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    fun getOrNull(id: String?): LocationInfo? = infos[id]

    operator fun get(id: String): LocationInfo = checkNotNull(infos[id]) { "No info for $id" }
}
