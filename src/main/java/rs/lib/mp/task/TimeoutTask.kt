package rs.lib.mp.task

import core.Feedback
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener

/**
 * Runs a task with a deadline: when it has not finished after timeoutMs (0 = no deadline), this
 * task ends with a timeout error.
 */
class TimeoutTask(private val timeoutMs: Long, private val task: Task) : Task() {
    var isTimeout = false
        private set

    override fun doStart() {
        // Listened to before start(), so a task that finishes inside start() is still heard.
        task.onFinishSignal.add(EventListener<Any?> {
            val error = task.error
            if (error == null) done() else errorFinish(error)
        })
        if (timeoutMs != 0L) {
            Feedback.getThreadController().postDelayed(timeoutMs) {
                // If the task ended first, the timer finds this task finished and does nothing.
                // The timer itself stays posted.
                if (!isFinished) {
                    isTimeout = true
                    // For example, timeoutMs=5000 gives "No result after 5000 ms". The inner task
                    // keeps running, and its later end is ignored by the guard in errorFinish.
                    errorFinish(RsError("timeout", "No result after $timeoutMs ms"))
                }
            }
        }
        task.start()
    }
}
