/*
 * Builds the rows of the home screen's overflow menu from state set beforehand. The setters only
 * store values; load() must be called after them to rebuild items, which keeps its old rows until
 * then. Rows are added in a fixed order, some only when a condition holds.
 */
package menu

import androidx.lifecycle.ViewModel
import app.debug.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo

/**
 * The rows of the home screen's overflow menu. A row of type 1 is a title that does nothing.
 */
class MenuViewModel : ViewModel() {
    /**
     * Type 0, the default, is a command row; id tells which command it is.
     */
    class Item(val id: String, val label: String?, val type: Int = 0)

    var items: List<Item> = emptyList()
        private set
    private var editable = false
    private var location: LocationInfo? = null
    private var radarAvailable = false
    private var mainLocation: LocationInfo? = null
    var orientation = 0
        private set

    /** Whether the landscape on screen may be edited. */
    fun setEditable(value: Boolean) {
        editable = value
    }

    fun setLocation(info: LocationInfo?) {
        location = info
    }

    fun setRadarAvailable(radarAvailable: Boolean) {
        this.radarAvailable = radarAvailable
    }

    fun setMainLocation(info: LocationInfo?) {
        mainLocation = info
    }

    fun setOrientation(value: Int) {
        orientation = value
    }

    fun load() {
        val list = mutableListOf<Item>()
        // The title row comes first, and only when a main location is set; its label is that
        // location's name.
        mainLocation?.let { list.add(Item("title", it.name, 1)) }
        list.add(Item("location_search", "Locations"))
        list.add(Item("weather", "Weather"))
        if (radarAvailable) list.add(Item("radar", "Radar"))
        // Reporting the weather needs a location to be set.
        if (location != null) list.add(Item("report_weather", "Report weather"))
        if (editable) list.add(Item("landscape", "Landscape"))
        list.add(Item("chat", "Chat"))
        list.add(Item("wallpaper", "Wallpaper"))
        list.add(Item("share", "Share"))
        list.add(Item("update_weather", "Update weather"))
        // The Unlimited row shows only on a free licence, and the News row only when the remote
        // config gives a value for that key.
        if (YoModel.licenseManager.isFree) list.add(Item("buy_unlimited", "Unlimited"))
        if (YoModel.remoteConfig.getString("overflow_notification_url") != null) list.add(Item("notification", "News"))
        list.add(Item("settings", "Settings"))
        list.add(Item("rate", "Rate"))
        list.add(Item("help", "Help"))
        // Debug builds get four more rows, after Help.
        if (DebugFlags.isDebug) {
            list.add(Item("store_shots", "Store shots"))
            list.add(Item("video_capture", "Video capture"))
            list.add(Item("test", "Test"))
            list.add(Item("debug", "Debug"))
        }
        // The whole list is replaced at once, so a list read from items earlier does not change.
        items = list
    }
}
