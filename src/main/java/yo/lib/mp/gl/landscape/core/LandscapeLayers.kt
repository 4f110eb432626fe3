package yo.lib.mp.gl.landscape.core

/** The landscape's layer settings: its main layer's parallax, on unless an editor turns it off. */
class LandscapeLayers {
    val mainLayer = MainLayer()

    class MainLayer {
        val parallaxLayer = ParallaxLayer()
    }

    class ParallaxLayer {
        /**
         * An editor can set this to false to switch parallax off.
         */
        var isEnabled = true
    }
}
