package app.landscape

import yo.lib.mp.gl.landscape.core.ScreenController

/** The scene's light put on colour transforms. */
object LandscapeLight {
    /**
     * Fills the colour transform with the landscape's light at the distance; the kind "light" is
     * the glow of a lamp (see LandscapeContext.apply).
     */
    fun updateColorTransform(landscape: ScreenController, ct: FloatArray, distance: Float, kind: String) {
        // Fills ct in place through the landscape's context; pass the transform that will be
        // drawn.
        landscape.context.apply(ct, distance, kind)
    }
}
