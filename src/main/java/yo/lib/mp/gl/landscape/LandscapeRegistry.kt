package yo.lib.mp.gl.landscape

import app.walk.LandscapeController
import app.welrivex.StreetLandscape
import yo.lib.mp.gl.landscape.core.ScreenController
import yo.lib.mp.model.YoModel

/** The landscapes built in code, by id: each makes its screen controller. */
object LandscapeRegistry {
    /**
     * Lazy because YoModel sets the village id only in start; reading this earlier throws.
     */
    private val controllers: Map<String, () -> ScreenController> by lazy {
        mapOf(
            YoModel.villageLandscapeId to { LandscapeController() },
            YoModel.streetLandscapeId to { StreetLandscape() }
        )
    }

    fun has(id: String): Boolean = id in controllers

    /** A new controller of the landscape; null for an id built in no code. */
    fun create(id: String): ScreenController? = controllers[id]?.invoke()
}
