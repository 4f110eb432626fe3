package geolocation

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import yo.host.Host

object LocationPermissions {
    val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** True when either the precise or the approximate location may be read. */
    fun isGranted(): Boolean = PERMISSIONS.any {
        // Either permission is enough; it is checked against the host's context on each call.
        ContextCompat.checkSelfPermission(Host.getInstance(), it) == PackageManager.PERMISSION_GRANTED
    }
}
