/*
 * Gives each permission request a new request code, keeps the caller's callback under that code,
 * and runs and forgets the callback when the activity forwards a result with that code.
 * handlesRequest lets the activity check a code before forwarding.
 */
package permission

import android.app.Activity
import androidx.core.app.ActivityCompat

/**
 * Asks for runtime permissions and hands each result back to whoever asked.
 */
class PermissionController(private val activity: Activity) {
    private val pending = mutableMapOf<Int, () -> Unit>()
    private var nextRequestCode = FIRST_REQUEST_CODE

    fun request(permissions: Array<String>, onResult: () -> Unit) {
        // Codes count up from 1000, so the first request gets 1000 and the next gets 1001. The
        // callback is stored before asking, so the result finds it.
        val requestCode = nextRequestCode++
        pending[requestCode] = onResult
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun handlesRequest(requestCode: Int): Boolean = pending.containsKey(requestCode)

    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An unknown or already answered code removes nothing and runs nothing.
        pending.remove(requestCode)?.invoke()
    }

    companion object {
        private const val FIRST_REQUEST_CODE = 1000
    }
}
