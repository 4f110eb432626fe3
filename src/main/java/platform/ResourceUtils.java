package platform;

import android.widget.Toast;

/**
 * Static helpers only; the private constructor stops instances.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** Duration type 1 is a long toast, any other a short one. */
    public static int toToastDuration(int durationType) {
        return durationType == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }
}
