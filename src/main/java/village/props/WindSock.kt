/*
 * Drives a wind sock prop. On init the sock sprite is positioned and wrapped in a
 * `WindSockRenderer`. Wind changes pass the speed to that renderer and then recolour the prop.
 * Light-only changes just recolour. At night the pole light is shown, and the sock and pole take a
 * blend of a fixed light colour and the context's "light" glow colour. By day they take the base
 * landscape colour, and the grass always does. The renderer is active only while the location is
 * visible.
 */
package village.props

import yo.lib.mp.model.landscape.LandscapeInfoDelta
import landscape.GameLocation
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite
import windsock.WindSockRenderer
import app.color.ColorMath

class WindSock(): GameLocation("windSock_mc") {

    private var windSock: WindSockRenderer? = null

    private fun updateWind() {
        val speed = context.getWindSpeed()
        windSock?.setWindSpeed(speed)
        updateSock()
    }

    private fun updateSock() {
        val props = container

        val isNight = context.lighting.isNight()

        val sock = props.getChildByNameOrNull("sock_mc")
        val pole = props.getChildByNameOrNull("pole_mc")
        // The pole light is looked up without the null-tolerant lookup, so the prop must contain
        // it.
        val poleLight = props.getChildByName("poleLight_mc")

        val grass = props.getChildByNameOrNull("grass_mc")

        poleLight.visible = isNight

        val baseColor = colors.base

        // `baseColor` is filled in place by the context, and the day tint and grass colour reuse
        // it.
        context.apply(baseColor, 100f)

        val tintColor = if (isNight) {
            val dawnColor = colors.light
            ColorMath.fill(dawnColor, 0xEEFFBB)
            val gradientColor = colors.glow
            context.apply(gradientColor, 100f, "light")
            // The night tint is computed once and applied to the pole light, sock and pole.
            val tintColor = ColorMath.blend(dawnColor, gradientColor)
            DisplayUtil.applyColorTransform(poleLight, tintColor)
            tintColor
        } else {
            baseColor
        }

        DisplayUtil.applyColorTransform(sock, tintColor)
        DisplayUtil.applyColorTransform(pole, tintColor)

        grass?.let { DisplayUtil.applyColorTransform(it, baseColor) }
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        if (delta.all || delta.wind) {
            updateWind()
        }
        else if (delta.light) {
            updateSock()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        windSock?.setActive(value)
    }

    override fun onInit() {
        val scale = scaleFactor
        // Without a Sock sprite init stops here and the sock has no renderer to swing.
        val sockMovieClip = findChild("Sock") as Sprite? ?: return

        // Offsets are scaled by `scaleFactor`. For example, a factor of 2 puts the sock at y =
        // -224 with a pivot y of 12.
        sockMovieClip.pivotX = 0 * scale
        sockMovieClip.pivotY = 6 * scale
        sockMovieClip.x = 0 * scale
        sockMovieClip.y = -112 * scale

        val container = container
        windSock = WindSockRenderer(container, sockMovieClip)
        // The renderer starts from the default visibility. Later visibility changes toggle it
        // through `onVisibleChanged`.
        windSock?.setActive(isDefaultVisible)

        updateWind()
    }

    override fun onDispose() {
        windSock?.dispose()
    }

    companion object {
    }

}
