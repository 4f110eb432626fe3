/*
 * Keeps a panel's overlay in step with the landscape controller's visibility flag. Once the panel
 * is on stage, two listeners on the controller's landscape and state signals both call
 * updateFromModel, which posts a read of isVisible to the controller's thread and hands it to
 * setVisible; that stores the value and applies it only when it changed. Listeners are added and
 * removed on the Feedback thread as the panel enters and leaves the stage.
 */
package app.panel

import model.LandscapeModel
import core.Feedback
import display.LandscapeScreen
import rs.lib.mp.event.EventListener
import ui.Panel

class LandscapePanel(screen: LandscapeScreen) : Panel(screen.view.renderer) {
    private var landscapeModel: LandscapeModel = screen.landscapeModel
    private var visible: Boolean = true
    private val landscapeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFromModel()
        }
    }
    private val stateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFromModel()
        }
    }
    private var panelName: String = "AppLandscapePanel"

    private fun updateFromModel() {
        val model = landscapeModel
        // Visibility is read and applied on the controller's thread, so the latest value wins.
        model.controller.threadController.post {
            setVisible(model.controller.isVisible())
        }
    }

    private fun setVisible(value: Boolean) {
        // Repeated equal values stop here; since visible starts true, a first reading of true
        // applies nothing.
        if (visible == value) {
            return
        }
        visible = value
        applyVisibility()
    }

    private fun applyVisibility() {
        overlay.setVisible(!visible)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Feedback.getThreadController().post {
            landscapeModel.controller.onLandscapeChange.add(landscapeListener)
            landscapeModel.controller.onStateChange.add(stateListener)
            updateFromModel()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Feedback.getThreadController().post {
            landscapeModel.controller.onLandscapeChange.remove(landscapeListener)
            landscapeModel.controller.onStateChange.remove(stateListener)
        }
    }

    override fun getPanelName(): String {
        return panelName
    }

    companion object {
    }
}
