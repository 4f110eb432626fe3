/*
 * Reports whether the device is online. It dispatches onChange whenever the default network
 * becomes available or is lost.
 */
package u6

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import rs.lib.mp.event.Signal
import yo.host.Host

/**
 * Whether the device is online; onChange is dispatched when that changes.
 */
object NetworkMonitor {
    val onChange = Signal()
    /**
     * The service and its default-network callback are set up lazily, on the first read of
     * isConnected. Before that read, onChange never fires.
     */
    private val connectivity by lazy {
        (Host.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).also {
            it.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onChange.dispatch()

                override fun onLost(network: Network) = onChange.dispatch()
            })
        }
    }

    @Suppress("DEPRECATION")
    val isConnected: Boolean
        get() = connectivity.activeNetworkInfo?.isConnected == true
}
