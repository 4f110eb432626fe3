package yo.lib.mp.window.edit

import rs.lib.mp.thread.ThreadDispatcher

/**
 * A page of the landscape editor. The editor starts the page it shows and finishes it when it
 * leaves it.
 */
abstract class Page {
    /**
     * Set by the editor. Reading it first throws UninitializedPropertyAccessException.
     */
    lateinit var host: LandscapeEditor
    var isStarted = false
        private set

    /** The thread the landscape's scene runs on: the renderer's. */
    val glThreadController: ThreadDispatcher
        get() = host.win.view.renderer.threadController

    fun start() {
        // isStarted turns true before doStart runs.
        isStarted = true
        doStart()
    }

    fun finish() {
        // isStarted turns false before doFinish runs.
        isStarted = false
        doFinish()
    }

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }
}
