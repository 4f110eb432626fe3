package script

import app.script.ScriptComponent

/**
 * A script that only waits: it finishes once the given time (ms) of ticks has passed.
 */
class WaitScript(val ms: Long) : ScriptComponent() {
    constructor(ms: Int) : this(ms.toLong())

    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0L
        // A zero or negative wait finishes at once, without waiting for a tick.
        if (ms <= 0L) finish()
    }

    override fun doTick(delta: Long) {
        elapsed += delta
        // Ticks can overshoot: ms=100 with 60 ms ticks ends after 120.
        if (elapsed >= ms) finish()
    }
}
