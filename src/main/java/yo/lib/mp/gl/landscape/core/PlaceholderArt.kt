package yo.lib.mp.gl.landscape.core

import landscape.SpineStateHost
import rs.lib.mp.pixi.Quad

/**
 * The landscapes' art is missing, so each part shows one solid shape of its own colour: a band
 * standing on the ground at the part's distance, art units high, across the view or at an art x
 * and width.
 */
class PlaceholderShape(name: String, color: Int, val artHeight: Float, val artX: Float = 0f, val artWidth: Float = 0f) : Quad() {
    init {
        this.name = name
        this.color = color
    }
}

object PlaceholderArt {
    @JvmStatic
    fun layoutBand(view: SpineStateHost, shape: Quad, distance: Float) {
        // Shapes that are not placeholders are left as they are.
        val placeholder = shape as? PlaceholderShape ?: return
        val scale = view.scaleAt(distance)
        val height = placeholder.artHeight * scale
        // A width of zero means a band across the whole view.
        if (placeholder.artWidth == 0f) {
            shape.x = 0f
            shape.width = view.viewWidth
        } else {
            // x uses the view's scale, while width uses the scale at that distance.
            shape.x = view.cameraSettings.getCenterX() + placeholder.artX * view.scale
            shape.width = placeholder.artWidth * scale
        }
        shape.height = height
        // The band stands on the ground: its bottom edge meets groundYAt.
        shape.y = view.groundYAt(distance) - height
    }
}
