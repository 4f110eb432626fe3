/*
 * Runs the app's main Android activity. It picks the start fragment: the TV fragment, a location
 * onboarding flow or MainFragment. It keeps one root instance by finishing any non-root one and
 * relaunching with a cleared task, except when the launch comes from an alarm; alarm launches keep
 * the screen on through window flags and the shared WakeLockHelper. Configuration, key, pause and
 * resume events go out through signals. Back, focus, new intent and post-resume callbacks are
 * forwarded to the current BaseMainFragment. A companion counter tracks live instances so
 * doDestroy can report a wake lock still held after the last one is gone.
 */
package yo.activity

import alarm.AlarmWindowFlags
import analytics.Analytics
import logging.Logger
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import app.main.BaseMainFragment
import app.main.ConfigurationChangeEvent
import app.main.MainFragment
import app.main.WindowParamsHelper
import ui.BaseActivity
import checks.Assertions
import com.fb.up
import app.debug.DebugFlags
import app.debug.Log
import geolocation.LocationPermissions
import input.KeyPressEvent
import onboarding.OnboardingFlow
import permission.PermissionController
import app.debug.Log as DebugLog
import platform.ScreenMetrics
import power.WakeLockHelper
import resources.Menus
import rs.lib.mp.event.Signal as EventDispatcher
import rs.lib.mp.event.EventListener
import util.IntentUtils
import util.WindowUtils
import web.UrlOpener
import yo.app.R
import yo.host.Host as AppHost
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvStartFragment

class MainActivity : BaseActivity(AppHost.getInstance().activityConfig, R.id.dock) {
    @JvmField
    var configChanges = EventDispatcher()
    /**
     * Set in doBeforeCreate for a non-root launch. doCreateFragment then returns null, and
     * doDestroy does not reset freshStart.
     */
    private var finishing = false
    /**
     * Non-null only from the onboarding start in createStartFragment until dismissOnboarding runs.
     */
    private var onboarding: OnboardingFlow? = null
    /**
     * Once true, the mainFragment getter returns null.
     */
    private var destroyed = false
    /**
     * Dispatched with null on every onPause.
     */
    private var pauseEvents = EventDispatcher()
    /**
     * Dispatched with null only when onResume follows a paused state.
     */
    private var resumeEvents = EventDispatcher()
    @JvmField
    var keyEvents = EventDispatcher()
    /**
     * Starts as true, so the first onResume dispatches a resume event.
     */
    private var paused = true
    /**
     * Refers to the WakeLockHelper object itself, so every instance shares one lock state.
     */
    private val wakeLock = WakeLockHelper
    /**
     * Permission results whose request code it handles are routed to it; all others go to super.
     */
    private val permissions: PermissionController = PermissionController(this)

    init {
        splashEnabled = false
    }

    /**
     * For example, on a pre-M device with the onboarding flag unseen, needsOnboarding starts true.
     * It is cleared if UrlOpener is unsupported, if the "location_onboarding" remote flag is off,
     * or if a fixed home id exists.
     */
    private fun createStartFragment(): Fragment {
        if (ScreenMetrics.isTv) {
            return TvStartFragment()
        } else {
            var needsOnboarding = false
            val locationManager = YoModel.locationManager
            // Below M the unseen flag is enough on its own; from M upward the location permission
            // must also be missing.
            if (!GeneralSettings.isLocationOnboardingSeen() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !LocationPermissions.isGranted())) {
                needsOnboarding = true
            }
            if (needsOnboarding) {
                if (!UrlOpener.isSupported()) {
                    needsOnboarding = false
                }
                if (needsOnboarding && !YoModel.remoteConfig.getBoolean("location_onboarding")) {
                    needsOnboarding = false
                }
                if (needsOnboarding && locationManager.getFixedHomeId() != null) {
                    needsOnboarding = false
                }
            }
            // This analytics event is logged whatever the onboarding decision: from M upward, with
            // no fixed home and with remote config downloaded.
            if (!locationManager.isFixedHomeDefined() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && YoModel.remoteConfig.getWasDownloaded()
            ) {
                Analytics.logEvent("onboarding_perms_rcd", null)
            }
            if (needsOnboarding) {
                var onboarding = OnboardingFlow(this)
                Assertions.assertFalse(onboarding.isStarted(), "Already started")
                // When the flow finishes, the home fragment replaces it first and the flow is
                // disposed after.
                onboarding.onFinish.addListener(object : EventListener<Boolean?> {
                    override fun onEvent(value: Boolean?) {
                        showHomeFragment()
                        dismissOnboarding()
                    }
                })
                var fragment = onboarding.getFragment()
                this.onboarding = onboarding
                // The seen flag is stored before the flow starts, so later launches skip
                // onboarding.
                GeneralSettings.setLocationOnboardingSeen(true)
                onboarding.start()
                return fragment
            } else {
                return MainFragment()
            }
        }
    }

    /**
     * When no flow is active, this only clears the field.
     */
    private fun dismissOnboarding() {
        val onboarding = this.onboarding
        onboarding?.dispose()
        this.onboarding = null
    }

    /**
     * The cast throws if the current fragment is not a BaseMainFragment. Callers check the type
     * before reading it.
     */
    private val mainFragment: BaseMainFragment?
        private get() {
            return if (destroyed) {
                null
            } else {
                getCurrentFragment() as BaseMainFragment?
            }
        }

    private fun handleIntent(intent: Intent) {}
    private fun showHomeFragment() {
        this.setFragment(MainFragment())
    }

    protected override fun doBeforeCreate(savedInstanceState: Bundle?) {
        if (ScreenMetrics.isTv) {
            setTheme(R.style.YoTvTheme)
        }
        handleIntent(getIntent())
        // In edge-to-edge mode the decor stops fitting system windows. Below R, legacy layout
        // flags are used instead, with immersive added when full screen is forced. The status bar
        // color 0 is fully transparent.
        if (WindowUtils.isEdgeToEdgeEnabled(this)) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                getWindow().getDecorView().systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                if (YoModel.getToForceFullScreenActivities()) {
                    val decorView = getWindow().getDecorView()
                    decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
                }
            }
            getWindow().setStatusBarColor(0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The short-edges display-cutout mode lets content extend into the cutout.
                WindowParamsHelper.setLayoutInDisplayCutoutMode(getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            }
        }
        val root = isTaskRoot
        // True only when the intent action equals the alarm-trigger action string.
        val alarmTriggered = if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == getIntent().getAction()) true else false
        // A non-root instance finishes itself and relaunches with clear-task, so one root instance
        // remains. An alarm-triggered launch is exempt: it stays and keeps the screen on.
        if (!root) {
            if (!alarmTriggered) {
                finishing = true
                DebugLog.log("MainActivity.doBeforeCreate(): + " + getIntent())
                DebugLog.log("MainActivity.doBeforeCreate(): finishing ... ")
                val uri: Uri? = getIntent().getData()
                if (uri != null) {
                    // Grants this package read access to the data URI. A failure is printed and
                    // logged but does not stop the relaunch.
                    try {
                        this.grantUriPermission(this.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.logError(e)
                    }
                }
                this.finish()
                val intent: Intent = Intent(this, MainActivity::class.java)
                // The new intent clears the task and carries over the original intent's data.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                IntentUtils.copyIntentData(this.getIntent(), intent)
                this.startActivity(intent)
            } else {
                keepScreenOn()
            }
        } else {
            // A root launch clears freshStart. An alarm launch also keeps the screen on.
            freshStart = false
            if (alarmTriggered) {
                keepScreenOn()
            }
        }
    }

    override fun doCreate(bundle: Bundle?) {
        setContentView(R.layout.main_activity)
        // The logged count is the value before this instance adds itself.
        DebugLog.debug("MainActivity", "doCreate: ourInstanceCounter=$ourInstanceCounter")
        ++ourInstanceCounter
        if (DebugFlags.isDebug) {
            // Only in debug builds: the SAM_DC_ENABLED extra turns on dcEnabled and debug logging.
            if (this.intent.getBooleanExtra("SAM_DC_ENABLED", false)) {
                DebugLog.info("MainActivity", "doCreate: SAM_DC_ENABLED!")
                DebugFlags.dcEnabled = true
                DebugLog.debugEnabled = true
            }
        }
    }

    override fun doCreateFragment(bundle: Bundle?): Fragment? {
        // An instance that is finishing creates no fragment.
        if (finishing) {
            return null
        }
        val fragment = createStartFragment()
        Log.info("MainActivity", "doCreateFragment: $fragment")
        return fragment
    }

    override fun doDestroy() {
        DebugLog.info("MainActivity", "doDestroy: ourInstanceCounter=$ourInstanceCounter")
        --ourInstanceCounter
        // Releases the shared lock if held. If this was the last instance and the lock is still
        // held, the error is thrown in strict mode and only logged otherwise.
        if (wakeLock.isHeld()) {
            wakeLock.release()
        }
        if (ourInstanceCounter == 0 && wakeLock.isHeld()) {
            var error: IllegalStateException = IllegalStateException("Wake lock NOT released")
            if (DebugFlags.isStrictMode) {
                throw error
            }
            Logger.logError(error)
        }
        destroyed = true
        // freshStart goes back to true unless this instance was finishing for a relaunch.
        if (!finishing) {
            freshStart = true
        }
        dismissOnboarding()
    }

    /**
     * Wakes and shows the alarm over the lock screen, keeping the screen on while still allowing
     * it to lock. releaseAlarmWakeLock undoes each step.
     */
    fun keepScreenOn() {
        AlarmWindowFlags.enableAlarmWindow(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        AlarmWindowFlags.setShowWhenLocked(this)
        AlarmWindowFlags.setTurnScreenOn(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.acquire()
    }

    fun getOnboarding(): OnboardingFlow? {
        return onboarding
    }

    fun getPermissions(): PermissionController {
        return permissions
    }

    /**
     * While paused the activity finishes directly; otherwise the default back handling runs.
     */
    fun exitOnBack() {
        if (paused) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    fun isWakeLockHeld(): Boolean {
        return wakeLock.isHeld()
    }

    fun isPaused(): Boolean {
        return paused
    }

    /**
     * Clears each flag in the same order keepScreenOn set it, then releases the lock without
     * checking whether it is held.
     */
    fun releaseAlarmWakeLock() {
        DebugLog.log("${this}.releaseAlarmWakeLock()")
        AlarmWindowFlags.disableAlarmWindow(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        AlarmWindowFlags.clearShowWhenLocked(this)
        AlarmWindowFlags.clearTurnScreenOn(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        DebugLog.log("MainActivity.onActivityResult(), requestCode=$requestCode")
    }

    /**
     * Back goes first to the onboarding flow, then to MainFragment.handleBack, and finally to
     * exitOnBack. With no current fragment nothing happens.
     */
    override fun onBackPressed() {
        val onboarding = this.onboarding
        if (!(onboarding != null && onboarding.onBackPressed())) {
            if (getCurrentFragment() == null) {
                return
            }
            if (getCurrentFragment() is MainFragment) {
                val mainFragment = mainFragment
                if (mainFragment != null && mainFragment.handleBack()) {
                    return
                }
            }
            exitOnBack()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configChanges.dispatch(ConfigurationChangeEvent(newConfig))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = this.menuInflater
        inflater.inflate(Menus.main, menu)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Listeners are notified before super, and super's result is returned, so a listener
        // cannot consume the key.
        keyEvents.dispatch(KeyPressEvent(event, event.getDownTime()))
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (getCurrentFragment() != null && getCurrentFragment() is BaseMainFragment) {
            val mainFragment = mainFragment
            // The intent is forwarded only while the fragment is attached to an activity.
            if (mainFragment?.getActivity() != null) {
                mainFragment.onNewIntent(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
        pauseEvents.dispatch(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (getCurrentFragment() != null && getCurrentFragment() is BaseMainFragment) {
            val mainFragment = mainFragment
            mainFragment?.onActivityPostResume()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (this.permissions.handlesRequest(requestCode)) {
            this.permissions.onPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onRestart() {
        super.onRestart()
        DebugLog.log("MainActivity.onRestart()")
    }

    override fun onResume() {
        up.process(this)
        super.onResume()
        // The guard keeps repeated resumes without a pause in between from dispatching twice.
        if (paused) {
            paused = false
            resumeEvents.dispatch(null)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (getCurrentFragment() is BaseMainFragment) {
            val mainFragment = mainFragment
            mainFragment?.onFocusChanged(hasFocus)
        }
    }

    companion object {
        /**
         * Counts live instances across doCreate and doDestroy. Zero means the last one is gone.
         */
        private var ourInstanceCounter = 0
        /**
         * Cleared by a root launch and set again on any destroy that is not part of a relaunch.
         */
        private var freshStart = true

        init {
            // Runs once when the class is first loaded, before any instance exists.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
