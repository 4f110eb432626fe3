/*
 * Sets and clears the window state an alarm screen needs: dismissing the keyguard, showing over
 * the lock screen and turning the screen on. From API 27 (O_MR1), showing when locked and turning
 * the screen on go through the Activity methods, and below that through window flags. Dismissing
 * the keyguard is a window flag on every level. Each setter has a clearer that undoes it by the
 * same route.
 */
package alarm

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * The window settings that show an alarm over the lock screen, in the form each API level takes.
 */
@Suppress("DEPRECATION")
object AlarmWindowFlags {
    fun enableAlarmWindow(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

    fun disableAlarmWindow(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

    fun setShowWhenLocked(activity: Activity) {
        // Activity.setShowWhenLocked exists only from API 27, so older systems get the deprecated
        // window flag instead; the flags are why deprecation is suppressed on the object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }

    fun clearShowWhenLocked(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(false)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }

    fun setTurnScreenOn(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(true)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    fun clearTurnScreenOn(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(false)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }
}
