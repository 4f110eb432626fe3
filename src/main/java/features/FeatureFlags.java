package features;

import android.os.Build;

public final class FeatureFlags {
    private FeatureFlags() {
    }

    /** From Android 10 apps store files without the storage permission. */
    public static boolean isScopedStorage() {
        // Q is API level 29, Android 10.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
