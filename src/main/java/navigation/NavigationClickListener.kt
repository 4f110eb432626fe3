package navigation

import android.app.Activity
import android.view.View

/**
 * The toolbar's up button: goes back, as the back key does.
 */
class NavigationClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Back handling runs through onBackPressed, so the up button and the back key act the
        // same.
        activity.onBackPressed()
    }
}
