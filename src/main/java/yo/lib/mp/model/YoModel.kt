package yo.lib.mp.model

import yo.lib.mp.model.location.LocationManager

/**
 * The app model's root.
 */
object YoModel {
    val locationManager = LocationManager()
    val remoteConfig = YoRemoteConfig()

    /** No setting of this program forces the activities into full screen. */
    fun getToForceFullScreenActivities(): Boolean = false
}
