package logging;

/**
 * Reports faults that the program survives (non-fatal errors) to the Android log.
 */
public final class Logger {
    private static final String TAG = "yo";

    private Logger() {
    }

    public static void logError(Throwable e) {
        error(e);
    }

    public static void error(Throwable e) {
        android.util.Log.e(TAG, "non-fatal", e);
    }

    /** Sets a crash-report key (an int value). */
    public static void h(String key, int value) {
        android.util.Log.i(TAG, key + "=" + value);
    }

    /** Sets a crash-report key (a string value). */
    public static void i(String key, String value) {
        android.util.Log.i(TAG, key + "=" + value);
    }
}
