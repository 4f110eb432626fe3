/*
 * Drives the main activity through Robolectric starts from the launcher, an alarm, a television
 * and a task where it is not the root. Each test checks which fragment is shown, the location
 * onboarding behind a remote flag, wake lock and keep-screen-on handling, and that configuration
 * and key events reach listeners. Remote config is faked by writing a server file that
 * FirebaseRemoteConfig fetches. It is reset to an empty object after every test, so a flag from
 * one test cannot carry into the next.
 */
package yo.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import app.main.ConfigurationChangeEvent
import app.main.MainFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import input.KeyPressEvent
import onboarding.OnboardingFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import power.WakeLockHelper
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvStartFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the returned controller's activity is already
     * showing its first fragment.
     */
    private fun start(action: String = Intent.ACTION_MAIN): ActivityController<MainActivity> {
        val intent = Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Writes the answer file, then fetches and activates it so the values take effect before the
     * next start().
     */
    private fun serveRemoteConfig(json: String) {
        File(RuntimeEnvironment.getApplication().filesDir, FirebaseRemoteConfig.SERVER_FILE).writeText(json)
        FirebaseRemoteConfig.getInstance().fetch(0)
        FirebaseRemoteConfig.getInstance().activate()
    }

    @After
    fun clearRemoteConfig() {
        serveRemoteConfig("{}")
    }

    @Test
    fun launcherStartShowsTheHomeScreen() {
        val activity = start().get()
        assertTrue(activity.getCurrentFragment() is MainFragment)
        assertNull(activity.getOnboarding())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun firstStartWithTheRemoteFlagRunsTheOnboardingUntilThePermissionIsAnswered() {
        serveRemoteConfig("""{"location_onboarding": "true"}""")
        val activity = start().get()
        assertTrue(activity.getCurrentFragment() is OnboardingFragment)
        // The onboarding counts as seen as soon as it is shown, before the user answers anything.
        assertTrue(GeneralSettings.isLocationOnboardingSeen())

        activity.findViewById<android.view.View>(R.id.onboarding_continue)!!.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted in the shadow first, so answering the request ends the
        // onboarding and the home fragment replaces it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertTrue(activity.getCurrentFragment() is MainFragment)
        assertNull(activity.getOnboarding())

        // Seen once, the onboarding is not shown again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The flag is still on and the permission is denied again, so only the stored seen setting
        // keeps this second start on the home screen.
        assertTrue(start().get().getCurrentFragment() is MainFragment)
    }

    @Test
    fun backPressSkipsTheOnboardingThenLeavesTheHomeScreen() {
        serveRemoteConfig("""{"location_onboarding": "true"}""")
        val activity = start().get()
        // The first back press only leaves the onboarding for the home screen; the second press
        // finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.getCurrentFragment() is MainFragment)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "television")
    fun tvStartShowsTheTvFragmentWithTheLandscape() {
        // Under the television qualifier the start fragment is a TvStartFragment, and its window
        // must show the selected landscape with at least one child in the landscape nest.
        val fragment = start().get().getCurrentFragment() as TvStartFragment
        assertEquals(YoModel.landscapeManager.resolveSelectedLandscapeId(), fragment.win.updater.landscapeId)
        assertTrue(fragment.win.screenHost.screen.landscapeNest.children.isNotEmpty())
    }

    @Test
    fun alarmLaunchHoldsTheWakeLockUntilReleased() {
        // This action makes the start hold a wake lock and set FLAG_KEEP_SCREEN_ON, and
        // releaseAlarmWakeLock must undo both.
        val controller = start("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED")
        val activity = controller.get()
        assertTrue(activity.getCurrentFragment() is MainFragment)
        assertTrue(activity.isWakeLockHeld())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        activity.releaseAlarmWakeLock()
        assertFalse(WakeLockHelper.isHeld())
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A lock still held is released when the activity goes.
        start("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").pause().stop().destroy()
        assertFalse(WakeLockHelper.isHeld())
    }

    /** A start on top of an existing task, where the activity is not the task root. */
    private fun startNotRoot(action: String): MainActivity {
        // The shadow is marked as not the task root before create() runs, and only create is run,
        // so the root check is seen during creation and the activity is never resumed.
        val intent = Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        shadowOf(controller.get()).setIsTaskRoot(false)
        return controller.create().get()
    }

    @Test
    fun aStartThatIsNotTheTaskRootRelaunchesInANewClearedTask() {
        // A plain start that is not the task root finishes itself and starts again with NEW_TASK
        // and CLEAR_TASK, and the mask ignores any other flags the intent carries.
        val activity = startNotRoot(Intent.ACTION_MAIN)
        assertTrue(activity.isFinishing)
        val flags = shadowOf(activity).nextStartedActivity.flags
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun anAlarmStartThatIsNotTheTaskRootShowsTheHomeScreenAndKeepsTheScreenOn() {
        // An alarm start that is not the root does not relaunch. It stays, shows home and keeps
        // the screen on, and the release at the end frees the shared wake lock.
        val activity = startNotRoot("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED")
        assertFalse(activity.isFinishing)
        assertTrue(activity.getCurrentFragment() is MainFragment)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        activity.releaseAlarmWakeLock()
    }

    @Test
    fun configurationChangesAndKeysReachTheListeners() {
        val controller = start()
        val activity = controller.get()
        val events = mutableListOf<Any?>()
        activity.configChanges.addListener(EventListener<Any?> { events.add(it) })
        activity.keyEvents.addListener(EventListener<Any?> { events.add(it) })
        val rotated = Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // The configuration change is delivered through the controller, and the identity check at
        // the end shows the same activity handled it instead of being recreated.
        controller.configurationChange(rotated)
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // Idling lets any queued dispatch run, after which events holds the configuration event
        // first and the key press second.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, (events[0] as ConfigurationChangeEvent).config.orientation)
        assertTrue(events[1] is KeyPressEvent)
        assertTrue(controller.get() === activity)
    }
}
