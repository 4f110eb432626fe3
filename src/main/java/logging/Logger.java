package logging;

/**
 * Reports faults that the program survives (non-fatal errors) to the Android log.
 */
public final class Logger {
    private static final String TAG = "yo";

    private Logger() {
    }

    /** Whether the debug messages are on; callers check it before building a message. */
    public static boolean isEnabled = false;

    public static void log(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void log(String tag, String format, Object... args) {
        // The tag is the caller's, not TAG. String.format throws when the format and the args
        // don't match.
        android.util.Log.d(tag, String.format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        android.util.Log.i(tag, String.format(format, args));
    }

    public static void report(Throwable e) {
        recordException(e);
    }

    public static void recordException(Throwable e) {
        error(e);
    }

    public static void logError(Throwable e) {
        error(e);
    }

    public static void error(Throwable e) {
        // Every error route ends here; report, recordException and logError are other names for
        // it.
        android.util.Log.e(TAG, "non-fatal", e);
    }

    /** Sets a crash-report key (an int value). */
    public static void setCustomKey(String key, int value) {
        // Custom keys only reach the log, as key=value.
        android.util.Log.i(TAG, key + "=" + value);
    }

    /** Sets a crash-report key (a string value). */
    public static void setCustomKey(String key, String value) {
        android.util.Log.i(TAG, key + "=" + value);
    }
}
