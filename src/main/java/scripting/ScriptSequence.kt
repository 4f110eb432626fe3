package scripting

import app.script.ScriptComponent

/**
 * Runs its scripts one after another, and finishes after the last; a cancelled one cancels it.
 */
class ScriptSequence : ScriptComponent() {
    private val scripts = mutableListOf<ScriptComponent>()
    private var index = 0

    fun add(script: ScriptComponent) {
        scripts.add(script)
    }

    override fun doStart() {
        index = 0
        runNext()
    }

    private fun runNext() {
        // An empty sequence finishes at once.
        if (index >= scripts.size) {
            finish()
            return
        }
        // index moves before the script runs, so a script that finishes at once leads runNext to
        // the following one.
        runSubScript(scripts[index++]) { s ->
            if (!isRunning) return@runSubScript
            // A script ending after this sequence has stopped is ignored.
            if (s.isCancelled) cancel() else runNext()
        }
    }
}
