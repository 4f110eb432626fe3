package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper

/**
 * Runs work on the thread of one looper.
 */
class ThreadDispatcher(looper: Looper) {
    private val handler = Handler(looper)

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun postDelayed(delayMs: Long, task: Runnable) {
        handler.postDelayed(task, delayMs)
    }

    fun isThisThread(): Boolean = handler.looper.thread === Thread.currentThread()
}
