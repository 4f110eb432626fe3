/*
 * Overrides the sign location's light update for a pole. The pole body takes the seasonal
 * landscape colour. A light child, if present, is visible and light-coloured only at night.
 */
package village.props

import signs.SignLocation
import app.debug.Log

class Pole(scale: Float, name: String): SignLocation(name, scale) {

    override fun updateLight() {
        val pole = container
        val isNight = context.lighting.isNight()
        val light = pole.getChildByNameOrNull("light_mc")
        val body = pole.getChildByNameOrNull("body_mc")
        // A missing body logs the pole's path and skips all colouring.
        if (body == null)   {
            Log.warn("Pole body missing, path=$path")
            return
        }
        applyLandscapeColor(body, season)
        if (light != null) {
            light.visible = isNight
            if (isNight) {
                applyLightColor(light, season, "light")
            }
        }
    }

}
