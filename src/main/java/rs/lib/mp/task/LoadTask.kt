package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/**
 * Runs another task and ends when it ends, with its error. A task that was started already is
 * only waited for.
 */
class LoadTask(val task: Task) : Task() {
    override fun doStart() {
        // A finished task never dispatches its finish signal again, because finish() is guarded,
        // so its result is taken now.
        if (task.isFinished) {
            onEnd()
            return
        }
        task.onFinishSignal.add(EventListener<Any?> { onEnd() })
        // A running task is only listened to, because start() would throw on it.
        if (!task.isRunning) task.start()
    }

    private fun onEnd() {
        val error = task.error
        if (error != null) errorFinish(error) else done()
    }
}
