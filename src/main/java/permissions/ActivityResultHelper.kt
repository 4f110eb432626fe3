package permissions

import android.content.Intent

/**
 * Takes the activity results of one request code.
 */
class ActivityResultHelper(private val requestCode: Int) {
    private var registered = true

    /** Hands a result of this helper's request code to callback; false for any other result. */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ((Int, Intent?) -> Unit)?): Boolean {
        // After unregister every result is refused, even one with this helper's code.
        if (!registered || requestCode != this.requestCode) return false
        // A null callback still counts the result as handled.
        callback?.invoke(resultCode, data)
        return true
    }

    fun unregister() {
        registered = false
    }
}
