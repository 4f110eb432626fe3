package analytics

import android.util.Log

/**
 * Analytics events, written to the Android log.
 */
object Analytics {
    /**
     * A null params map logs the name alone; otherwise the map's text follows the name.
     */
    fun logEvent(name: String, params: Map<String, String>?) {
        Log.i("Analytics", if (params == null) name else "$name $params")
    }
}
