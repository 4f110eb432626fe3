/*
 * Checks the main screen's overflow menu under Robolectric. Each test gets a MainActivity built
 * and set up by field initializers. open clicks the overflow button, idles the main looper and
 * takes the latest popup Robolectric recorded. ids reads MenuViewModel.Item ids from the popup's
 * list, and choose opens a fresh popup and clicks the position of a given id. Assertions then read
 * the next started activity, the latest dialog or toast, or YoModel state. Remote config is set by
 * writing JSON to the file named by FirebaseRemoteConfig.SERVER_FILE, then fetching and
 * activating. The After hook serves an empty object so one test's values do not reach the next.
 */
package app.main

import android.app.WallpaperManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.widget.ListView
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import menu.MenuViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.location.ui.LocationSearchActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OverflowMenuTest {
    /**
     * setup drives the activity through create, start and resume before any test body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun clearRemoteConfig() {
        serveRemoteConfig("{}")
    }

    private fun serveRemoteConfig(json: String) {
        File(RuntimeEnvironment.getApplication().filesDir, FirebaseRemoteConfig.SERVER_FILE).writeText(json)
        FirebaseRemoteConfig.getInstance().fetch(0)
        // activate follows fetch, so the written values are in force before a test opens the menu.
        FirebaseRemoteConfig.getInstance().activate()
    }

    private fun open(): PopupWindow {
        activity.findViewById<android.view.View>(R.id.overflow_button)!!.performClick()
        // idle runs the tasks already queued without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
        // This is the most recent popup the application showed. If the click showed none, it is an
        // earlier popup or null.
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    }

    private fun ids(popup: PopupWindow): List<String> {
        val list = popup.contentView.findViewById<ListView>(R.id.overflow_menu_list)!!
        // Adapter positions are mapped to item ids in list order. The cast throws if any entry is
        // not a MenuViewModel.Item.
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuViewModel.Item).id }
    }

    private fun choose(id: String): PopupWindow {
        val popup = open()
        val list = popup.contentView.findViewById<ListView>(R.id.overflow_menu_list)!!
        // Each choose opens a new popup, and the click goes to the position of the id in that
        // popup's list. An id absent from the menu gives -1.
        list.performItemClick(null, ids(popup).indexOf(id), 0)
        shadowOf(Looper.getMainLooper()).idle()
        return popup
    }

    @Test
    fun thePopupOpensWithItsItemsAndHeader() {
        val popup = open()
        assertTrue(popup.isShowing)
        assertTrue(ids(popup).containsAll(listOf("location_search", "weather", "settings", "buy_unlimited", "share", "wallpaper")))
        assertNotNull(popup.contentView.findViewById(R.id.refresh))
        // The village is not made from a picture, so it can be edited.
        assertTrue("landscape" in ids(popup))
    }

    @Test
    fun itemsAndHeaderButtonsReachTheirDestinations() {
        choose("location_search")
        // nextStartedActivity removes the intent it returns, so each assert here sees only what
        // the choose just before it started.
        assertEquals(LocationSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        choose("settings")
        assertEquals(OptionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        choose("wallpaper")
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(activity).nextStartedActivity.action)
        choose("share")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        choose("landscape")
        assertNotNull((activity.getCurrentFragment() as MainFragment).win.editor)
        choose("radar")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // The alarm and surprise buttons sit in the popup's header, so they are clicked directly
        // rather than through the list.
        open().contentView.findViewById<android.view.View>(R.id.alarm)!!.performClick()
        assertEquals(AlarmListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        open().contentView.findViewById<android.view.View>(R.id.surprise)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the surprise dialog's positive button must change the model's default
        // landscape id.
        assertEquals("#random", yo.lib.mp.model.YoModel.landscapeManager.defaultLandscapeId)
    }

    @Test
    fun buyingUnlimitedShowsAnOfferAndStaysUnpaid() {
        choose("buy_unlimited")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the offer is accepted the purchase does not complete: a toast reports it and the
        // license stays free.
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast())
        assertTrue(yo.lib.mp.model.YoModel.licenseManager.isFree)
    }

    @Test
    fun theNotificationWithoutAHandlerShowsError() {
        // The notification item is given a URL through remote config before the menu is opened.
        serveRemoteConfig("""{"overflow_notification_url": "https://example.com/news"}""")
        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // so the app's error path and its "Error" toast run.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        choose("notification")
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotationClosesThePopup() {
        val popup = open()
        // Two orientation changes are dispatched through the activity's configChanges event,
        // ending in landscape. The popup opened before them must be closed.
        activity.configChanges.dispatch(ConfigurationChangeEvent(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT }))
        activity.configChanges.dispatch(ConfigurationChangeEvent(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE }))
        assertFalse(popup.isShowing)
        // Closed, it opens again.
        assertTrue(open().isShowing)
    }

    @Test
    fun debugBuildsCaptureTheLandscape() {
        // DebugFlags.isDebug is global, and the finally block resets it so the other tests see a
        // release build.
        app.debug.DebugFlags.isDebug = true
        try {
            choose("video_capture")
            // 1100 ms of looper time lets the capture finish. The directory must then hold exactly
            // VideoCaptureTask.FRAMES files.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
            assertEquals(VideoCaptureTask.FRAMES, File(activity.filesDir, "video_capture").list()!!.size)
            choose("store_shots")
            assertEquals(1, File(activity.filesDir, "store_shots").list()!!.size)
        } finally {
            app.debug.DebugFlags.isDebug = false
        }
    }

    @Test
    fun rateOpensTheStoreAndLeavesTheMenuOpen() {
        val popup = choose("rate")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // Unlike the other items, rate leaves the popup showing after it starts its VIEW intent.
        assertTrue(popup.isShowing)
    }
}
