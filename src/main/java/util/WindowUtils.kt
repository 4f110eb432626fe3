package util

import android.app.Activity
import android.os.Build

/**
 * Decided by API level alone; the activity is not consulted.
 */
object WindowUtils {
    /** The window draws behind the system bars from API 21, where the status bar colour can be set. */
    fun isEdgeToEdgeEnabled(activity: Activity): Boolean = Build.VERSION.SDK_INT >= 21
}
