package app.welrivex

import app.debug.Log
import app.script.ScriptComponent
import app.street.man.Man
import app.street.man.WalkScript

class DoorScript(
    private val location: DoorLocation,
    man: Man) : ScriptComponent() {
    var walker: WalkScript

    private val finishListener = object : ScriptComponent.FinishListener {
        override fun onFinish(s: ScriptComponent) {
            val script = this@DoorScript
            // Ignores a walker that finishes after this script has already stopped.
            if (!script.isRunning) {
                return
            }
            // The door is freed here on success, and in doFinish when this script is cancelled.
            if (script.isSuccess()) {
                location.setBusy(false)
            }
            script.finish()
        }
    }

    /*
     * Marks the door as busy and runs the walker; a warning is logged
     * when the door is already busy and the man faces it.
     */
    protected override fun doStart() {
        if (location.isBusy() && walker.man.getDirection() == 3) {
            Log.error("DoorScript.doStart(), the door is busy")
        }
        location.setBusy(true)
        runSubScript(walker, finishListener)
    }

    protected override fun doFinish() {
        // A normal finish needs no cleanup; only cancellation has to free the door and stop the
        // walker that is still running.
        if (!isCancelled) {
            return
        }
        location.setBusy(false)
        if (walker.isRunning) {
            walker.cancel()
        }
    }

    init {
        walker = WalkScript(man, location)
    }

}
