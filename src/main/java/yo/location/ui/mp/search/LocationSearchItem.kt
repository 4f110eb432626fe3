package yo.location.ui.mp.search

import search.ItemProvider
import server.LocationServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/**
 * A row of the location search: a location id, its name and the kind of its icon.
 */
class LocationSearchItem(val locationId: String, val name: String, val iconType: IconType) {
    enum class IconType { NONE, TARGET, GEO_LOCATION, FAVORITE, RECENT, AIRPORT, DRAG_HANDLE }
}

/**
 * The locations to choose from: the home, then the cities that the location server finds, the
 * selected one marked as recent.
 */
class LocationSearchItemProvider : ItemProvider {
    override fun getItems(): List<LocationSearchItem> {
        val manager = YoModel.locationManager
        val home = LocationInfoCollection.getOrNull(manager.resolveHomeId())
        val homeIcon = if (manager.isGeoLocationEnabled) LocationSearchItem.IconType.GEO_LOCATION else LocationSearchItem.IconType.TARGET
        // The home row is always first and always present; when its id resolves to no known
        // location, the HOME id itself is shown as the name.
        val items = mutableListOf(LocationSearchItem(LocationManager.HOME, home?.name ?: LocationManager.HOME, homeIcon))
        for (id in LocationServer.findCityIds()) {
            // Only a found city can get the RECENT icon; the home row's icon depends on
            // geolocation alone, never on the selection.
            val icon = if (id == manager.selectedId) LocationSearchItem.IconType.RECENT else LocationSearchItem.IconType.NONE
            items.add(LocationSearchItem(id, LocationInfoCollection[id].name, icon))
        }
        return items
    }
}
