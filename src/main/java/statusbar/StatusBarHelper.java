package statusbar;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Shows or hides the status bar of an activity's window.
 */
public final class StatusBarHelper {
    private StatusBarHelper() {
    }

    /** decor and the last argument are the callers' (the window's decor view; unused here). */
    public static void apply(Activity activity, ViewGroup decor, boolean show, boolean unused) {
        if (show) {
            // Clearing FLAG_FULLSCREEN shows the status bar, and adding it hides it. Repeating the
            // same call changes nothing.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
