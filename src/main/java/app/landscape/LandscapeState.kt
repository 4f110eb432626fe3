package app.landscape

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeState {
    @JvmField
    var newLandscape = false
    @JvmField
    var landscapeInfo: LandscapeInfo? = null
    @JvmField
    var uri: Uri? = null
    @JvmField
    var loaded = false
    @JvmField
    var landscapeUpdated = false
    @JvmField
    var index = 0
    @JvmField
    var changed = false

    companion object
}
