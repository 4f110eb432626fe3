package util

/**
 * The device's network: Android tells when it is offline (ConnectivityManager).
 */
object NetworkUtil {
    /**
     * Always true here; NetworkMonitor gives the state itself.
     */
    @JvmStatic
    fun isConnectionDetectionSupported(): Boolean = true
}
