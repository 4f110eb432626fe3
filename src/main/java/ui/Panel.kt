package ui

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Quad

/**
 * A panel of the GL UI: its display container, with an overlay over its area that it shows or
 * hides. Its owner tells it when it is put on the stage and taken off.
 */
open class Panel(val renderer: MpPixiRenderer) {
    val container = DisplayObjectContainer()
    /**
     * Hidden until shown; added first, so content added later draws over it.
     */
    val overlay = Quad().apply {
        name = "overlay"
        color = 0x202830
        isVisible = false
    }
    var isOnStage = false
        private set

    init {
        container.name = "panel"
        container.addChild(overlay)
    }

    fun setSize(width: Float, height: Float) {
        // Sizes only the overlay; the container takes its size from its children.
        overlay.setSize(width, height)
    }

    /**
     * The flag is set before the hook so subclasses see themselves on the stage.
     */
    fun stageAdded() {
        isOnStage = true
        doStageAdded()
    }

    fun stageRemoved() {
        // Cleared before the hook, mirroring stageAdded.
        isOnStage = false
        doStageRemoved()
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    open fun getPanelName(): String = "Panel"
}
