package app.timer

import core.Feedback
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A repeating timer on the main looper: once started, onTick is dispatched every delay ms until
 * stop.
 */
class VisitTimer(private var delay: Long) {
    val onTick = Signal()
    private var running = false
    /** Tells a tick of an earlier start from the current one. */
    private var generation = 0

    fun setDelay(ms: Long) {
        delay = ms
    }

    fun start() {
        if (running) return
        running = true
        schedule()
    }

    fun stop() {
        running = false
        generation++
    }

    private fun schedule() {
        val run = ++generation
        Feedback.getThreadController().postDelayed(delay) {
            if (run != generation) return@postDelayed
            onTick.dispatch(Event("tick"))
            // A listener may have stopped or restarted the timer.
            if (run == generation) schedule()
        }
    }
}
