package core

import android.os.HandlerThread
import android.os.Looper
import rs.lib.mp.thread.ThreadDispatcher

/**
 * The platform's services: the model thread (the main looper's) and its task controller.
 */
object Feedback {
    /**
     * Built on first use, on the main looper.
     */
    private val mainThread by lazy { ThreadDispatcher(Looper.getMainLooper()) }

    fun instance(): Feedback = this

    /** The platform's monotonic clock (ms). */
    fun currentTimeMillis(): Long = android.os.SystemClock.elapsedRealtime()

    fun getTimeMs(): Long = currentTimeMillis()

    fun now(): Long = currentTimeMillis()

    /** A base for random seeds: the clock. */
    fun seedBase(): Long = currentTimeMillis()

    fun randomSeed(): Long = seedBase()

    fun getHaptics(): Haptics = Haptics

    fun getThreadController(): ThreadDispatcher = mainThread

    /**
     * The same main-thread dispatcher as the thread controller.
     */
    fun getTaskController(): ThreadDispatcher = mainThread

    private var taskThread: HandlerThread? = null

    /** A background thread for work that must stay off the model thread. */
    fun getTaskQueue(): ThreadDispatcher {
        // Reuses the thread while it is alive, else starts a new one; each call wraps it in a new
        // dispatcher.
        val thread = taskThread?.takeIf { it.isAlive } ?: HandlerThread("tasks").also { it.start(); taskThread = it }
        return ThreadDispatcher(thread.looper)
    }

    fun assertThread() {
        // Throws IllegalStateException when called off the main looper's thread.
        check(mainThread.isThisThread()) { "Not on the model thread: ${Thread.currentThread()}" }
    }
}
