package core

import android.os.Looper
import rs.lib.mp.thread.ThreadDispatcher

/**
 * The platform's services: the model thread (the main looper's) and its task controller.
 */
object Feedback {
    private val mainThread by lazy { ThreadDispatcher(Looper.getMainLooper()) }

    fun instance(): Feedback = this

    fun getThreadController(): ThreadDispatcher = mainThread

    fun getTaskController(): ThreadDispatcher = mainThread

    fun assertThread() {
        check(mainThread.isThisThread()) { "Not on the model thread: ${Thread.currentThread()}" }
    }
}
