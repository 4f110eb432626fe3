package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

class TaskEvent(val task: Task) : Event("finish")

/**
 * An asynchronous piece of work: start() runs doInit() and doStart(); the work ends with done() or
 * errorFinish(), or with cancel(). The end is reported once, to onFinishCallback, then to
 * onFinishSignal.
 */
open class Task {
    fun interface Callback {
        fun onFinish(event: TaskEvent)
    }

    var onFinishCallback: Callback? = null

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallback = Callback { callback(it) }
    }
    val onFinishSignal = Signal()
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var error: RsError? = null
        private set
    /**
     * A cancelled task is not a success even though it has no error.
     */
    val isSuccess: Boolean
        get() = isFinished && error == null && !isCancelled

    fun start() {
        // A task runs once: a running or finished task throws here.
        check(!isRunning && !isFinished) { "$this was started already" }
        isRunning = true
        doInit()
        // A doStart() that calls done() at once finishes the task inside start().
        doStart()
    }

    fun cancel() {
        // Does nothing on a task not started or already finished.
        if (!isRunning) return
        isCancelled = true
        finish()
    }

    protected open fun doInit() {}

    /** Runs when the task ends, before it is reported. */
    protected open fun doFinish(e: TaskEvent) {}

    /** A task with no work of its own is done at once. */
    protected open fun doStart() {
        done()
    }

    protected fun done() {
        finish()
    }

    protected fun errorFinish(e: RsError) {
        // The first end wins: an error after done() or cancel() does not overwrite the result.
        if (isFinished) return
        error = e
        finish()
    }

    private fun finish() {
        // Every end goes through this guard, so the end is reported once however many end calls
        // arrive.
        if (isFinished) return
        isRunning = false
        isFinished = true
        val event = TaskEvent(this)
        // doFinish runs first, so the subclass has settled before the callback and the signal see
        // the end.
        doFinish(event)
        onFinishCallback?.onFinish(event)
        onFinishSignal.dispatch(event)
    }
}
