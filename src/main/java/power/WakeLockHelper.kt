/*
 * Keeps one screen-bright wake lock for the process. The lock is made on the first acquire and
 * reused after that.
 */
package power

import android.content.Context
import android.os.PowerManager
import yo.host.Host

/**
 * The process-wide wake lock that keeps the screen on for an alarm.
 */
object WakeLockHelper {
    private var lock: PowerManager.WakeLock? = null

    fun isHeld(): Boolean = lock?.isHeld == true

    @Suppress("DEPRECATION")
    fun acquire() {
        // The lock is not reference counted, so one release undoes any number of acquires.
        val lock = lock ?: (Host.getInstance().getSystemService(Context.POWER_SERVICE) as PowerManager)
            .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "yo:alarm")
            .also { it.setReferenceCounted(false) }
        this.lock = lock
        lock.acquire()
    }

    fun release() {
        // The held check skips release when the lock is not held.
        lock?.let { if (it.isHeld) it.release() }
    }
}
