package scene

import rs.lib.mp.pixi.DisplayObjectContainer

/** The frame the landscape sits in on the screen; with the nest on, it is given a height of its own. */
class LandscapeNest : DisplayObjectContainer() {
    var nestEnabled = true
    /**
     * 0 until given. Per the class comment, it only counts with nestEnabled on.
     */
    var height = 0f

    init {
        name = "landscapeNest"
    }
}
