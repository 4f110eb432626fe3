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
    /** Ticks before the timer stops by itself; 0 repeats until stopped. */
    private var repeatCount = 0
    private var ticks = 0

    /**
     * Example: a repeatCount of 3 stops the timer on the third tick.
     */
    constructor(delay: Long, repeatCount: Int) : this(delay) {
        this.repeatCount = repeatCount
    }

    fun isRunning(): Boolean = running

    /** Stops the timer and counts its ticks anew. */
    fun reset() {
        stop()
        // The tick count survives stop and start and is cleared only here.
        ticks = 0
    }
    /** Tells a tick of an earlier start from the current one. */
    private var generation = 0

    fun setDelay(ms: Long) {
        delay = ms
    }

    fun start() {
        // Calling start while the timer runs does nothing.
        if (running) return
        running = true
        schedule()
    }

    fun stop() {
        running = false
        // Raising the generation makes any pending callback do nothing.
        generation++
    }

    private fun schedule() {
        val run = ++generation
        Feedback.getThreadController().postDelayed(delay) {
            if (run != generation) return@postDelayed
            // On the last counted tick, the timer stops before dispatching, so listeners see it
            // not running.
            if (repeatCount > 0 && ++ticks >= repeatCount) stop()
            onTick.dispatch(Event("tick"))
            // A listener may have stopped or restarted the timer.
            if (run == generation && running) schedule()
        }
    }
}
