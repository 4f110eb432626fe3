package yo.widget

import android.content.Context
import yo.host.Host

/**
 * What the user chose for one placed widget, kept in the app's preferences so that it outlives the
 * process.
 */
class WidgetInfo(val id: Int, var locationId: String?, var backgroundColor: Int) {
    fun save() {
        // putString with a null value removes the key, so a null locationId is saved as a widget
        // not configured.
        prefs().edit()
            .putString("location_$id", locationId)
            .putInt("color_$id", backgroundColor)
            .apply()
    }

    companion object {
        private fun prefs() = Host.getInstance().getSharedPreferences("widgets", Context.MODE_PRIVATE)

        /** The widget's saved choice; null for a widget not configured yet. */
        fun load(id: Int): WidgetInfo? {
            val prefs = prefs()
            // The presence of the location key alone marks a widget as configured.
            if (!prefs.contains("location_$id")) return null
            // A missing colour is read as 0.
            return WidgetInfo(id, prefs.getString("location_$id", null), prefs.getInt("color_$id", 0))
        }

        fun remove(id: Int) {
            prefs().edit().remove("location_$id").remove("color_$id").apply()
        }
    }
}
