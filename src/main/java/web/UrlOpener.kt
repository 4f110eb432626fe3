/*
 * Opens a URL by starting an ACTION_VIEW intent from the host.
 */
package web

import android.content.Intent
import android.net.Uri
import yo.host.Host

object UrlOpener {
    /** Android opens URLs in the user's browser. */
    fun isSupported(): Boolean = true

    fun isWebPlatform(): Boolean = false

    fun openUrl(url: String) {
        // The new-task flag lets this intent be started from a context that is not an activity.
        Host.getInstance().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
