package app.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A script: started, ticked with the frame time while it runs, and finished or cancelled. It may
 * run one sub-script at a time, which it ticks, with a callback for the sub-script's finish.
 */
open class ScriptComponent {
    fun interface FinishListener {
        fun onFinish(s: ScriptComponent)
    }

    /** The finish callback under the name some scripts use. */
    fun interface Listener : FinishListener

    fun interface FinishCallback : FinishListener

    class ScriptEvent(type: String, val script: ScriptComponent) : Event(type)

    /** Dispatches a ScriptEvent when the script starts. */
    val onStartSignal = Signal()

    /** Dispatches a ScriptEvent when the script finishes or is cancelled. */
    val onFinishSignal = Signal()

    var isRunning = false
        private set
    var isCancelled = false
        private set
    var subScript: ScriptComponent? = null
    private var finishListener: FinishListener? = null

    /** A script succeeds unless it is cancelled. */
    fun isSuccess(): Boolean = !isCancelled

    fun start() {
        // Starting a running script throws IllegalStateException. A finished script may be started
        // again.
        check(!isRunning) { "$this is running already" }
        isRunning = true
        // A restart clears the cancel flag left by the previous run.
        isCancelled = false
        // Listeners hear the start before doStart runs, so a script that finishes inside doStart
        // reports its start first.
        onStartSignal.dispatch(ScriptEvent("start", this))
        doStart()
    }

    protected open fun doStart() {}

    /** Advances the script and its sub-script by the frame time (ms). */
    fun tick(delta: Long) {
        if (!isRunning) return
        doTick(delta)
        // If doTick finished this script, finish has already cancelled and cleared the sub-script,
        // so nothing is ticked here.
        subScript?.tick(delta)
    }

    protected open fun doTick(delta: Long) {}

    fun finish() {
        if (!isRunning) return
        // The flag is cleared first, so a finish or cancel called again from a listener returns at
        // once.
        isRunning = false
        subScript?.let {
            // The field is cleared before the cancel, so the sub-script's wrapper listener finds
            // nothing to clear.
            subScript = null
            it.cancel()
        }
        doFinish()
        val listener = finishListener
        // The listener is cleared before it is called, so it runs once per run.
        finishListener = null
        listener?.onFinish(this)
        onFinishSignal.dispatch(ScriptEvent("finish", this))
    }

    fun cancel() {
        if (!isRunning) return
        // The flag is set before finish so that doFinish and the listeners see the cancel.
        isCancelled = true
        finish()
    }

    protected open fun doFinish() {}

    /** Runs the script as this one's sub-script; the listener hears it finish. */
    fun runSubScript(script: ScriptComponent, listener: FinishListener?) {
        subScript = script
        // The wrapper clears subScript only while it still points at this script, so a newer
        // sub-script is kept.
        script.finishListener = FinishListener { s ->
            if (subScript === s) subScript = null
            listener?.onFinish(s)
        }
        // The listener is set before start, so a script that finishes in its doStart still
        // reports.
        script.start()
    }
}
