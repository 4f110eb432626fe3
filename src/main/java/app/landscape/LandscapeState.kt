/*
 * Holds mutable state for one landscape as plain fields that Java can read, and can build that
 * state from a LandscapeResult.
 */
package app.landscape

import android.net.Uri
import landscape.LandscapeResult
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

    companion object {
        /** The state of the landscape that the sky eraser returned. */
        @JvmStatic
        fun fromResult(result: LandscapeResult): LandscapeState {
            val state = LandscapeState()
            state.uri = if (result.uri == "null") null else Uri.parse(result.uri)
            state.newLandscape = result.newLandscape
            state.landscapeUpdated = result.landscapeUpdated
            // changed is true when either flag is set, while landscapeInfo, loaded and index keep
            // their default values.
            state.changed = result.newLandscape || result.landscapeUpdated
            return state
        }
    }
}
