/*
 * Colours a named lantern for the current season. Its light child is shown only at night.
 * Recolouring runs on init and whenever the landscape info reports a full or light change.
 */
package village.props

import yo.lib.mp.model.landscape.LandscapeInfoDelta
import landscape.GameLocation
import app.debug.Log

class Lantern(scale: Float, name: String): GameLocation(name) {


    init {
        // The constructor's scale becomes the location's maximum distance.
        maxDistance = scale
    }

    private fun updateLight() {
        val lantern = container
        val isNight = context.lighting.isNight()
        val light = lantern.getChildByNameOrNull("light_mc")
        val body = lantern.getChildByNameOrNull("body_mc")
        // Without a body the lantern logs a warning and stops, leaving the light child as it was.
        if (body == null)   {
            Log.warn("Lantern body missing, path=$path")
            return
        }
        applyLandscapeColor(body, season)
        // The light child is optional. It is tinted only while visible at night.
        if (light != null) {
            light.visible = isNight
            if (isNight) {
                applyLightColor(light, season, "light")
            }
        }
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    override fun onInit() {
        updateLight()
    }

    override fun onDispose() {
    }


}
