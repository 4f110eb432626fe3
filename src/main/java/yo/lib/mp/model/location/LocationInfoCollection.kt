package yo.lib.mp.model.location

import org.json.JSONObject
import server.LocationServer
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * What the server tells of a city.
 */
class LocationInfo(val id: String) {
    var name = id
    /** The landscape of the city, "#global" when it follows the app's default, null when it has none. */
    var landscapeId: String? = null
    /** Hours from GMT. */
    var timeZone = 0f
    var latitude = 0f
    var longitude = 0f
    var isRussia = false
    var isBelarus = false
    var isEmigrant = false
    /** A city of the CIS countries. */
    val isCis: Boolean
        get() = isRussia || isBelarus
    /** Days of the year (1-based) by kind of notable date. */
    val notableDates = mutableMapOf<Int, Set<Int>>()

    /**
     * A latitude of 0 counts as north.
     */
    val seasonMap: SeasonMap
        get() = if (latitude < 0) SeasonMap.SOUTH else SeasonMap.NORTH

    fun findLandscapeId(): String? = landscapeId

    fun isNotableDate(dayOfYear: Int, kind: Int): Boolean = notableDates[kind]?.contains(dayOfYear) == true
}

/**
 * The cities' info, by id; a city not known yet is asked of the location server.
 */
object LocationInfoCollection {
    private val infos = mutableMapOf<String, LocationInfo>()

    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    /**
     * Only a found city is cached. A miss at the server returns null uncached, so the server is
     * asked again next time.
     */
    fun getOrNull(id: String?): LocationInfo? {
        if (id == null) return null
        infos[id]?.let { return it }
        val json = LocationServer.findInfo(id) ?: return null
        return read(id, JSONObject(json)).also { put(it) }
    }

    /**
     * Throws IllegalStateException when neither the cache nor the server knows the id.
     */
    operator fun get(id: String): LocationInfo = checkNotNull(getOrNull(id)) { "No info for $id" }

    private fun read(id: String, json: JSONObject) = LocationInfo(id).apply {
        // getString and getDouble throw JSONException when a key is missing. The keys read with
        // opt* may be missing.
        name = json.getString("name")
        // optString gives "" for a missing key, which is stored as null.
        landscapeId = json.optString("landscapeId").ifEmpty { null }
        timeZone = json.getDouble("timeZone").toFloat()
        latitude = json.getDouble("latitude").toFloat()
        longitude = json.getDouble("longitude").toFloat()
        isRussia = json.optBoolean("isRussia")
        isBelarus = json.optBoolean("isBelarus")
        isEmigrant = json.optBoolean("isEmigrant")
        val dates = json.optJSONObject("notableDates") ?: JSONObject()
        // Keys are the kinds as decimal strings, for example "2": [1, 45], and toInt throws on any
        // other key.
        for (kind in dates.keys()) {
            val days = dates.getJSONArray(kind)
            notableDates[kind.toInt()] = (0 until days.length()).map { days.getInt(it) }.toSet()
        }
    }
}
