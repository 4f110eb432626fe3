/*
 * Reads the host's current configuration and display metrics on every call: whether the device is
 * in television UI mode, and the screen's shorter side.
 */
package platform

import android.content.res.Configuration
import yo.host.Host

object ScreenMetrics {
    val isTv: Boolean
        get() = Host.getInstance().resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /** The screen's shorter side in pixels. */
    @JvmStatic
    fun getScreenSize(): Int = Host.getInstance().resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }
}
