package timers

import rs.lib.mp.event.EventListener

/**
 * A phase timer: a String state (the phase) and a repeating inner timer whose ticks end a phase.
 */
class VisitTimer(delayMs: Long) {
    /** The repeating timer; reset stops it and drops its listeners. */
    class Timer(delayMs: Long) {
        private val timer = app.timer.VisitTimer(delayMs)

        fun setDelay(ms: Long) = timer.setDelay(ms)

        fun start() = timer.start()

        fun reset() {
            timer.stop()
            // Listeners are dropped too, so add them again after a reset before starting.
            timer.onTick.removeAll()
        }

        fun addListener(listener: EventListener<*>) = timer.onTick.add(listener)
    }

    /**
     * Starts empty; any string is taken as a phase.
     */
    private var state = ""
    val timer = Timer(delayMs)

    fun setState(value: String) {
        state = value
    }

    fun getState(): String = state

    /** The next phase lasts this long. */
    fun setDelay(ms: Long) = timer.setDelay(ms)

    fun start() = timer.start()
}
