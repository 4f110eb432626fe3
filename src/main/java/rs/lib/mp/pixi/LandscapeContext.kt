package rs.lib.mp.pixi

/**
 * A display object that draws itself with its own GL calls in draw(renderer), without the view
 * transform or clip.
 */
abstract class LandscapeContext : DisplayObjectContainer() {
    /**
     * Issues its own GL calls through the given renderer.
     */
    abstract fun draw(renderer: MpPixiRenderer)
}
