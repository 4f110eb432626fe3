package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

/** Helpers for actor containers. */
object ActorUtil {
    /** Readies a container to hold actors: it takes pointer events for its actors. */
    @JvmStatic
    fun prepare(container: DisplayObjectContainer) {
        // hitTest skips objects that are not interactive.
        container.isInteractive = true
    }
}
