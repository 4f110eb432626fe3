/*
 * Builds placeholder art for the village's distant props and drives their locations through the
 * landscape part's life. Attach builds the art, then attaches each location to it. Layout puts the
 * content on the ground line at the layer's distance and scales it. Info changes go to every
 * location, and detach disposes them.
 */
package props

import landscape.GameLocation
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import village.props.LanternGroup
import village.props.PoleGroup
import village.props.SignGroup
import village.props.WindSock
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * The village's props standing at a distance: lanterns, pole lamps, signs and the wind sock. Their
 * art is a placeholder (one solid shape a piece, in art units on the ground line), in containers
 * named as the props' locations look them up; the locations live while the layer is attached.
 */
class PropLayer(distance: Float) : LandscapePart("props") {
    /**
     * These four locations are attached, told of changes and disposed in this order.
     */
    val locations: List<GameLocation> = listOf(LanternGroup(), PoleGroup(), SignGroup(), WindSock())

    init {
        setDistance(distance)
    }

    /**
     * The art has to exist before the locations attach to contentContainer.
     */
    override fun doAttach() {
        buildArt(contentContainer)
        locations.forEach { it.attach(this, contentContainer) }
    }

    override fun doLayout() {
        contentContainer.x = 0f
        // Art y is measured from the ground line at this distance, so the quads' negative y values
        // place them above it.
        contentContainer.y = view.groundYAt(distance)
        contentContainer.setScale(view.scaleAt(distance))
    }

    override fun doInfoChanged(delta: LandscapeInfoDelta) {
        locations.forEach { it.infoChanged(delta) }
    }

    override fun doDetach() {
        locations.forEach { it.dispose() }
    }

    private fun buildArt(root: DisplayObjectContainer) {
        val lanterns = group(root, "lanterns_mc", 0f)
        for (i in 1..8) {
            // Lanterns 1 to 8 stand 90 apart, from x 150 for lantern1 to x 780 for lantern8.
            val lantern = group(lanterns, "lantern${i}_mc", 60f + i * 90f)
            lantern.addChild(quad("body_mc", 0x303030, -3f, -40f, 6f, 40f))
            lantern.addChild(quad("light_mc", 0xffe080, -6f, -52f, 12f, 12f))
        }
        val poles = group(root, "poles_mc", 0f)
        for (i in 2..5) {
            // Poles are numbered 2 to 5 only, from x 420 for pole2 to x 900 for pole5.
            val pole = group(poles, "pole${i}_mc", 100f + i * 160f)
            pole.addChild(quad("body_mc", 0x5a4030, -3f, -90f, 6f, 90f))
            pole.addChild(quad("light_mc", 0xfff0a0, -8f, -100f, 16f, 10f))
        }
        for (i in listOf(2, 5, 6, 7, 8)) {
            // Signs sit straight under root, not in a group, from x 280 for sign2 to x 1000 for
            // sign8.
            group(root, "sign${i}_mc", 40f + i * 120f).addChild(quad("body_mc", 0xc09050, -14f, -36f, 28f, 16f))
        }
        val windSock = group(root, "windSock_mc", 1150f)
        windSock.addChild(quad("grass_mc", 0x4f7a30, -20f, -8f, 40f, 8f))
        windSock.addChild(quad("pole_mc", 0x909090, -2f, -120f, 4f, 120f))
        windSock.addChild(quad("poleLight_mc", 0xffffc0, -4f, -126f, 8f, 6f))
        val sock = group(windSock, "sock_mc", 0f)
        // The sock is a bare 10 by 30 texture sprite named Sock inside sock_mc.
        sock.addChild(Sprite(Texture(view.renderer, 10, 30)).apply { name = "Sock" })
    }

    /**
     * Makes a named container at x, adds it to parent and returns it so children can be added.
     */
    private fun group(parent: DisplayObjectContainer, name: String, x: Float) = DisplayObjectContainer().also {
        it.name = name
        it.x = x
        parent.addChild(it)
    }

    private fun quad(name: String, color: Int, x: Float, y: Float, w: Float, h: Float) = Quad().also {
        it.name = name
        it.color = color
        it.x = x
        it.y = y
        it.setSize(w, h)
    }
}
