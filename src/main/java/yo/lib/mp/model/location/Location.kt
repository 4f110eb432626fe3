package yo.lib.mp.model.location

import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.LocationWeather

/**
 * A location that the user looks at: a location id (a city id or "#home"), the city it resolves to,
 * and that city's weather.
 */
class Location(val manager: LocationManager, val name: String) {
    val weather = LocationWeather()
    /** Dispatched when another location is selected. */
    val onChange = Signal()
    var id: String? = null
        private set
    /** The city, null while the id resolves to none. */
    var resolvedId: String? = null
        private set

    /**
     * Selects at once, so this first onChange goes out before anyone can listen.
     */
    constructor(locationId: String, name: String) : this(YoModel.locationManager, name) {
        select(locationId)
    }

    val info: LocationInfo?
        get() = LocationInfoCollection.getOrNull(resolvedId)

    /**
     * Throws IllegalStateException while the id resolves to no city.
     */
    fun requireInfo(): LocationInfo = checkNotNull(info) { "no info of the location $name" }

    /**
     * Order matters: id and resolvedId are set and the weather is switched before onChange, so
     * listeners see the new city. A null resolvedId leaves the weather without a city to load.
     */
    fun select(locationId: String) {
        id = locationId
        resolvedId = manager.resolveCityIdOrNull(locationId)
        weather.select(resolvedId)
        onChange.dispatch(this)
    }

    fun dispose() {
        weather.dispose()
    }
}
