package display

import app.panel.LandscapePanel
import model.LandscapeModel
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import scene.LandscapeNest
import yo.lib.mp.gl.landscape.core.ScreenController
import yo.lib.mp.window.LandscapeView

/**
 * The GL screen of the home: a backdrop, the landscape in its nest, the glass over it, the
 * controls, and the landscape panel whose overlay covers the screen while the landscape is hidden.
 */
class LandscapeScreen(val view: LandscapeView, val landscapeModel: LandscapeModel) : DisplayObjectContainer() {
    val backdrop = Quad().apply { name = "backdrop"; color = 0x101820 }
    val landscapeNest = LandscapeNest()
    val glass = Quad().apply { name = "glass"; alpha = 0f }
    val controls = DisplayObjectContainer().apply { name = "controls" }
    val panel: LandscapePanel
    var width = 0f
        private set
    var height = 0f
        private set
    /** The room kept under the controls; none on the home screen. */
    var bottomOffset = 0f
        private set
    /** Whether an editor page has the screen, and the page's mode. */
    var isEditMode = false
        private set
    var editMode = 0
        private set

    init {
        name = "landscapeScreen"
        // The addChild order is the draw order: backdrop lowest, then landscape, glass and
        // controls, with the panel's container on top.
        addChild(backdrop)
        addChild(landscapeNest)
        addChild(glass)
        addChild(controls)
        panel = LandscapePanel(this)
        addChild(panel.container)
    }

    /**
     * Throws IllegalStateException while the holder has no landscape.
     */
    val landscapeController: ScreenController
        get() = checkNotNull(landscapeModel.holder.landscape) { "No landscape on screen" }

    /** Puts the landscape's container in the nest, in place of the one before. */
    fun setLandscape(landscape: ScreenController?) {
        // Copies the children first, so removing them does not change the list being iterated.
        landscapeNest.children.toList().forEach { landscapeNest.removeChild(it) }
        landscape?.let { landscapeNest.addChild(it.container) }
    }

    fun setMode(isEdit: Boolean, mode: Int = 0) {
        isEditMode = isEdit
        // Leaving edit mode always resets the mode to 0.
        editMode = if (isEdit) mode else 0
    }

    fun setSize(w: Float, h: Float) {
        width = w
        height = h
        // Only the nest's height is set here; its width is left as it was.
        landscapeNest.height = h
        backdrop.setSize(w, h)
        glass.setSize(w, h)
        panel.setSize(w, h)
    }
}
