package rs.lib.mp.thread

import core.Feedback

/**
 * A deferred action: invalidate() schedules one run on the model thread, however often it is
 * called before that run; flush() runs a pending action at once.
 */
class KmLaunch(private val action: () -> Unit, val name: String) {
    private var pending = false

    fun invalidate() {
        // Calls while a run is queued merge into that run.
        if (pending) return
        pending = true
        Feedback.getThreadController().post { flush() }
    }

    fun flush() {
        if (!pending) return
        // Cleared before action(), so an action that calls invalidate() queues a fresh run. A
        // queued flush after an early flush() finds nothing pending.
        pending = false
        action()
    }
}
