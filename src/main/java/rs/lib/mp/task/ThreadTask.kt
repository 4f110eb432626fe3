package rs.lib.mp.task

import core.Feedback
import rs.lib.mp.thread.ThreadDispatcher

/**
 * Runs doRun() on the given controller's thread, then finishes on the model thread.
 */
abstract class ThreadTask(private val controller: ThreadDispatcher) : Task() {
    protected abstract fun doRun()

    override fun doStart() {
        controller.post {
            doRun()
            // done() is posted back to the model thread, so the end and its listeners run there
            // and not on the controller's thread.
            Feedback.getThreadController().post { done() }
        }
    }
}
