/*
 * Base for edit pages that draw on the landscape GL screen, moving each page's start and finish
 * onto the GL thread. doStart and doFinish post glStart and glFinish to glThreadController; those
 * set isGlRunning and call the doGlStart and doGlFinish hooks. layout runs doLayout only while
 * isGlRunning is true.
 */
package yo.lib.mp.window.edit

import display.LandscapeScreen
import scene.LandscapeNest
import yo.lib.mp.gl.landscape.core.ScreenController
import rs.lib.mp.pixi.Quad

abstract class GlPage(val title: String): Page() {

    /**
     * Set and cleared only by glStart and glFinish, which run as tasks posted to
     * glThreadController.
     */
    var isGlRunning = false
    val glass : Quad get() = screen.glass
    protected val landscape : ScreenController get() = screen.landscapeController
    protected val landscapeNest: LandscapeNest get() = screen.landscapeNest
    val screen: LandscapeScreen get() = host.win.screenHost.screen

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }

    /**
     * Runs once after GL is started for this page
     */
    protected open fun doGlStart() {
    }

    fun layout() {
        glThreadController.flush()
        if (isGlRunning) doLayout()
    }

    /**
     * Performs layout for this page
     */
    protected open fun doLayout() {
    }

    fun onAfterScreenLayout() {
        glThreadController.flush()
        layout()
    }

    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }

    /**
     * Runs once after GL is finished for this page
     */
    protected open fun doGlFinish() {
    }

    override fun doStart() {
        glThreadController.post {glStart()}
    }

    override fun doFinish() {
        glThreadController.post {glFinish()}
    }
}
