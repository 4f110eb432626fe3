package app.main

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * A start fragment that receives the activity's callbacks.
 */
open class BaseMainFragment : Fragment() {
    /** Returns true when the fragment consumed the back press. */
    open fun handleBack(): Boolean = false

    /**
     * These defaults do nothing; subclasses override only the callbacks they need.
     */
    open fun onNewIntent(intent: Intent) {}

    open fun onActivityPostResume() {}

    open fun onFocusChanged(hasFocus: Boolean) {}
}
