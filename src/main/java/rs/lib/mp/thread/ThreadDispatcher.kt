package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper

/**
 * Runs work on the thread of one looper.
 */
class ThreadDispatcher(looper: Looper) {
    private val handler = Handler(looper)
    /** Posted work not run yet, in posting order. */
    private val pending = LinkedHashSet<Runnable>()

    fun post(task: Runnable) {
        val once = object : Runnable {
            override fun run() {
                // remove() tells whether flush() ran this task already, so each posted task runs
                // once, by the handler or by flush().
                if (synchronized(pending) { pending.remove(this) }) task.run()
            }
        }
        // Added before handler.post(). If it were added after, the looper thread could run it
        // first, find it missing and skip it.
        synchronized(pending) { pending.add(once) }
        handler.post(once)
    }

    /** Runs the work posted and not run yet, here and now, in posting order. */
    fun flush() {
        while (true) {
            // The oldest task first. Work posted while flushing is run in the same flush.
            val once = synchronized(pending) { pending.firstOrNull() } ?: return
            // Taken off the handler so it does not come round again. run() would skip it anyway.
            handler.removeCallbacks(once)
            once.run()
        }
    }

    fun postDelayed(delayMs: Long, task: Runnable) {
        // Delayed tasks do not enter the pending set, so flush() never runs them.
        handler.postDelayed(task, delayMs)
    }

    fun isThisThread(): Boolean = handler.looper.thread === Thread.currentThread()
}
