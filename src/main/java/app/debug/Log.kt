/*
 * Sends the program's messages to the Android log under the tag "yo", at the level each method
 * names. warning forwards to warn, and error and severe both write at error level. The debug calls
 * write only while debugEnabled is set, whereas debugAlways ignores it.
 */
package app.debug

/**
 * The program's message log, written to the Android log.
 */
object Log {
    private const val TAG = "yo"

    /** Turns on the debug messages. */
    var debugEnabled = false

    fun log(message: String) {
        android.util.Log.i(TAG, message)
    }

    fun severe(message: String) {
        android.util.Log.e(TAG, message)
    }

    fun error(message: String) {
        android.util.Log.e(TAG, message)
    }

    fun warn(message: String) {
        android.util.Log.w(TAG, message)
    }

    fun warning(message: String) {
        warn(message)
    }

    fun debugAlways(message: String) {
        android.util.Log.d(TAG, message)
    }

    /**
     * The throwable is passed as well, so its stack trace follows its toString text in the log.
     */
    fun error(e: Throwable) {
        android.util.Log.e(TAG, e.toString(), e)
    }

    fun info(message: String) {
        android.util.Log.i(TAG, message)
    }

    fun info(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    fun debug(message: String) {
        if (debugEnabled) {
            android.util.Log.d(TAG, message)
        }
    }

    fun debug(tag: String, message: String) {
        if (debugEnabled) {
            android.util.Log.d(tag, message)
        }
    }
}
