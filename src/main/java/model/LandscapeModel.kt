package model

import landscape.LandscapeContext
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadDispatcher
import yo.lib.mp.gl.landscape.core.ScreenController

/** The landscape on screen: what holds it, and the state of its view. */
class LandscapeModel(threadController: ThreadDispatcher) {
    val holder = LandscapeHolder()
    val controller = LandscapeViewController(threadController)
}

/** Holds the landscape on screen; null while there is none. */
class LandscapeHolder {
    var landscape: ScreenController? = null

    val context: LandscapeContext
        get() = checkNotNull(landscape) { "No landscape on screen" }.context
}

/**
 * The state of the landscape view: whether the landscape shows, and the thread it runs on.
 * onLandscapeChange tells that another landscape is on screen, onStateChange that it was shown or
 * hidden.
 */
class LandscapeViewController(val threadController: ThreadDispatcher) {
    val onLandscapeChange = Signal()
    val onStateChange = Signal()
    private var visible = false

    fun isVisible(): Boolean = visible

    fun setVisible(value: Boolean) {
        // Setting the same value again dispatches nothing, so listeners hear only real changes.
        if (visible == value) return
        visible = value
        onStateChange.dispatch(value)
    }
}
