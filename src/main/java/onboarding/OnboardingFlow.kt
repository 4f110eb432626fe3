/*
 * Runs the location-permission onboarding. start() marks it as started, and the fragment's
 * continue button reaches requestPermission through the activity. The permission answer or a back
 * press then ends it. finish() dispatches onFinish at most once per start because it clears
 * started first; dispose() clears it without dispatching.
 */
package onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import geolocation.LocationPermissions
import rs.lib.mp.event.Signal
import yo.activity.MainActivity
import yo.app.R

/**
 * Location-permission onboarding: its page asks for the location permission. onFinish carries
 * whether the permission was granted; a back press skips the onboarding with false.
 */
class OnboardingFlow(private val activity: MainActivity) {
    val onFinish = Signal()
    private var started = false
    private val fragment = OnboardingFragment()

    fun isStarted(): Boolean = started

    fun getFragment(): Fragment = fragment

    fun start() {
        started = true
    }

    fun requestPermission() {
        // When the request answers, onFinish carries whether the location permission is now
        // granted.
        activity.getPermissions().request(LocationPermissions.PERMISSIONS) {
            finish(LocationPermissions.isGranted())
        }
    }

    /**
     * Returns true when the back press was taken by skipping the onboarding, and false when it has
     * not started, so the activity handles it.
     */
    fun onBackPressed(): Boolean {
        if (!started) {
            return false
        }
        finish(false)
        return true
    }

    private fun finish(granted: Boolean) {
        if (started) {
            started = false
            onFinish.dispatch(granted)
        }
    }

    fun dispose() {
        started = false
    }
}

class OnboardingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.onboarding_fragment, container, false)
        // The click does nothing when the activity's getOnboarding() returns null.
        view.findViewById<View>(R.id.onboarding_continue)?.setOnClickListener {
            (requireActivity() as MainActivity).getOnboarding()?.requestPermission()
        }
        return view
    }
}
