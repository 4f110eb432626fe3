/*
 * Holds the weather data for one widget. Construction requires the widget's location id and
 * selects it in a new Location bound to the host's location manager. It also enables
 * presentation-safe expiration and sets connection-detection support on both the current and
 * forecast auto-updaters, then wraps the location in a MomentModel. dispose releases the moment
 * before the location it was built on.
 */
package app.widget

import util.NetworkUtil
import yo.host.Host
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.widget.WidgetInfo

class WidgetModel(val info: WidgetInfo) {
    val location: Location
    val moment: MomentModel
    private var iconPicker: WeatherIconPicker = WeatherIconPicker()

    init {
        val id = info.locationId
        // A null location id throws IllegalStateException, so a WidgetModel never exists without a
        // selected location.
        check(id != null) { "locationId is null" }
        val locationManager = Host.getInstance().getModel().locationManager
        location = Location(locationManager, "widget")
        location.select(id)
        location.weather.current.presentationSafeExpirationAge = true
        val connectionDetectionSupported = NetworkUtil.isConnectionDetectionSupported()
        location.weather.current.autoUpdater.setConnectionDetectionSupported(connectionDetectionSupported)
        location.weather.forecast.autoUpdater.setConnectionDetectionSupported(connectionDetectionSupported)
        moment = MomentModel(location, "widget model, id=${info.id}")
    }

    fun dispose() {
        moment.dispose()
        location.dispose()
    }

    /**
     * Returns true when the resolved id equals the location tracker's id but differs from the
     * manager's resolved home id. An unresolved location gives false.
     */
    fun isSelectedNonHome(): Boolean {
        val locationId = location.resolvedId ?: return false
        val homeId = Host.getInstance().getLocationTracker().getLocationId()
        val homeLocation = Host.getInstance().getModel().locationManager.resolveHomeId()
        return locationId == homeId && locationId != homeLocation
    }
}
