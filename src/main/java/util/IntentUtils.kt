package util

import android.content.Intent

object IntentUtils {
    /** Copies the action, data, type and extras. */
    fun copyIntentData(from: Intent, to: Intent) {
        to.action = from.action
        // Set together, since setData and setType each clear the other.
        to.setDataAndType(from.data, from.type)
        from.extras?.let { to.putExtras(it) }
    }
}
