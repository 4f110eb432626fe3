package yo.skyeraser.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A hint banner. After autoHide() it hides itself in a few seconds; keepVisible() keeps it up.
 */
class TransientNotification(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val hide = Runnable { visibility = View.INVISIBLE }

    fun autoHide() {
        // Removing first restarts the timer: after repeated calls the banner hides 3 s after the
        // last one, not the first.
        removeCallbacks(hide)
        postDelayed(hide, 3000)
    }

    fun keepVisible() {
        removeCallbacks(hide)
    }
}
