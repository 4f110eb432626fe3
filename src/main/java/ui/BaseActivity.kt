package ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import rs.lib.mp.thread.ThreadDispatcher

/**
 * Settings that the host hands to every activity it starts (Host.activityConfig).
 */
class ActivityConfig

/**
 * Activity template: doBeforeCreate runs before super.onCreate (so a theme can still be set), then
 * doCreate, then the fragment of doCreateFragment goes into the fragment container. doDestroy runs
 * on destroy.
 */
open class BaseActivity(
    protected val activityConfig: ActivityConfig,
    private val fragmentContainerId: Int
) : AppCompatActivity() {
    protected var splashEnabled = true
    /** Created, and not closed while being created. */
    private var ready = false

    /** An activity without fragments; thread is the main looper's, which it runs on. */
    constructor(thread: ThreadDispatcher) : this(ActivityConfig(), View.NO_ID)

    protected open fun doBeforeCreate(savedInstanceState: Bundle?) {}

    protected open fun doCreate(bundle: Bundle?) {}

    protected open fun doCreateFragment(bundle: Bundle?): Fragment? = null

    protected open fun doDestroy() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate so a theme or window feature still takes effect.
        doBeforeCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        doCreate(savedInstanceState)
        // False when doCreate called finish().
        ready = !isFinishing
        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // commitNow puts the fragment in place before onCreate returns, so getCurrentFragment
            // finds it at once.
            doCreateFragment(savedInstanceState)?.let { setFragment(it) }
        }
    }

    override fun onDestroy() {
        // Runs before super so the activity is still whole in the hook.
        doDestroy()
        super.onDestroy()
    }

    fun isReady(): Boolean = ready

    fun getCurrentFragment(): Fragment? = supportFragmentManager.findFragmentById(fragmentContainerId)

    fun setFragment(fragment: Fragment) {
        // commitNow throws IllegalStateException once the state is saved.
        supportFragmentManager.beginTransaction().replace(fragmentContainerId, fragment).commitNow()
    }
}
