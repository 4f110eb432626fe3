/*
 * Robolectric tests of SkyEraserActivity, run with native graphics so that bitmaps hold real
 * pixels. makePhoto writes a PNG into the cache dir. open builds the activity from a
 * LandscapeIntents open intent, then polls until getData is set, while draining the main looper so
 * that posted results arrive. click presses a view and drains the looper again. The tests cover
 * the first rotate step, rotation, saving a new landscape and then updating it, Home, Back with
 * and without the camera extra, callbacks after the step is removed, and a photo that cannot be
 * read.
 */
package yo.skyeraser.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.landscape.LandscapeIntents
import app.landscape.LandscapeState
import app.rotate.LandscapeRotation
import app.rotate.RotateFragment
import messages.ToastMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.event.EventListener
import viewmodel.PhotoDataViewModel
import yo.app.R
import yo.lib.mp.model.YoModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkyEraserActivityTest {
    /**
     * The application context supplies the cache dir and builds the open intents.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** A 400x300 photo: sky above row 120, ground below. */
    private fun makePhoto(): Uri {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(90, 150, 230))
        Canvas(bitmap).drawRect(0f, 120f, 400f, 300f, Paint().apply { color = Color.rgb(60, 140, 60) })
        val file = File(context.cacheDir, "photo.png")
        // PNG is lossless, so the quality argument 100 has no effect and the saved pixels match
        // the bitmap.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun open(uri: Uri, extras: Bundle? = null): ActivityController<SkyEraserActivity> {
        val intent = LandscapeIntents.buildOpenIntent(context, uri, extras)
        val controller = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup()
        // Loading finishes after setup, so landscapeInfo cannot be touched until getData is
        // non-null.
        waitUntil { controller.get().getData() != null }
        return controller
    }

    private fun waitUntil(condition: () -> Boolean) {
        // The loop gives up after 5000 ms; check throws IllegalStateException("timed out") rather
        // than hanging the test.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives background work time to progress, and idle runs whatever it posted
            // to the main thread.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun SkyEraserActivity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        // Work posted by the click runs before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensThePhotoOnTheRotateStep() {
        val activity = open(makePhoto()).get()
        assertTrue(activity.getCurrentFragment() is RotateFragment)
        val image = activity.findViewById<ImageView>(R.id.image)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(400, bitmap.width)
        assertTrue(image.width > 0)
        // values[0] is the matrix's x scale. For an 800 px wide view, the expected 800/400 = 2.0
        // means the photo fills the view's width.
        val values = FloatArray(9).also { image.imageMatrix.getValues(it) }
        assertEquals(image.width / 400f, values[0], 0.001f)
        assertFalse(activity.getProgressView().isShown)
    }

    @Test
    fun rotatingTurnsThePreviewAndTheStoredRotation() {
        val activity = open(makePhoto()).get()
        val info = activity.getData()!!.landscapeInfo!!
        var applied = 0
        // Counts onChange dispatches, so that a single rotation is shown to fire exactly once.
        info.onChange.add(EventListener<Any?> { applied++ })
        activity.click(R.id.rotate_right)
        assertEquals(90, LandscapeRotation.getDefaultRotation(info))
        assertEquals(1, applied)
        val image = activity.findViewById<ImageView>(R.id.image)
        // Rotating the 400x300 photo by 90 degrees gives a bitmap 300 wide.
        assertEquals(300, (image.drawable as BitmapDrawable).bitmap.width)
        activity.click(R.id.rotate_left)
        activity.click(R.id.rotate_left)
        // From 90, two left turns give 0, then -90, which is stored as 270.
        assertEquals(270, LandscapeRotation.getDefaultRotation(info))
        assertFalse(info.manifest.defaultView.isHorizonLevelSet)
    }

    @Test
    fun nextSavesANewLandscapeAndReopeningUpdatesIt() {
        val controller = open(makePhoto())
        val activity = controller.get()
        activity.click(R.id.button)
        // Saving completes asynchronously; the activity finishes only after the result is set.
        waitUntil { activity.isFinishing }
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        val result = LandscapeIntents.parseResult(shadow.resultIntent)
        assertTrue(result.newLandscape)
        assertTrue(result.landscapeUpdated)
        val state = LandscapeState.fromResult(result)
        val folder = File(state.uri!!.path!!)
        assertTrue(File(folder, "photo.png").isFile)
        assertTrue(YoModel.landscapeRepo.getLandscapeIds().contains("file://" + folder.path))

        // The saved landscape opens for editing: Next saves it again, as an update.
        val again = open(state.uri!!).get()
        // The first save applied no rotation, so the reopened landscape starts at 0.
        assertEquals(0, LandscapeRotation.getDefaultRotation(again.getData()!!.landscapeInfo!!))
        again.click(R.id.rotate_right)
        again.click(R.id.button)
        waitUntil { again.isFinishing }
        val update = LandscapeIntents.parseResult(shadowOf(again).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertFalse(update.newLandscape)
        assertTrue(update.landscapeUpdated)
        // One right turn after reopening is written to the folder's manifest.json as rotation 90.
        assertTrue(File(folder, "manifest.json").readText().contains("\"rotation\":90"))
    }

    @Test
    fun homeCompletesTheEditOfASavedLandscapeOnAStepThatDoesNotFinishOnExit() {
        val first = open(makePhoto()).get()
        first.click(R.id.button)
        waitUntil { first.isFinishing }
        val saved = LandscapeIntents.parseResult(shadowOf(first).resultIntent).uri
        val activity = open(Uri.parse(saved)).get()
        val step = RotateFragment()
        activity.setFragment(step)
        shadowOf(Looper.getMainLooper()).idle()
        // The Home item is fed straight to the freshly set step, skipping the action bar, so the
        // test checks how the step itself handles Home.
        step.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aRemovedStepIsNoLongerCalledBackWhenTheLandscapeIsSavedOrFails() {
        val activity = open(makePhoto()).get()
        // commitNow removes the step synchronously, so the callbacks below run with no step
        // attached.
        activity.supportFragmentManager.beginTransaction().remove(activity.getCurrentFragment()!!).commitNow()
        val viewModel = ViewModelProvider(activity).get(PhotoDataViewModel::class.java)
        // The safe calls make the test hold whether removal cleared the callbacks or left them
        // set; either way the activity must not finish.
        viewModel.errorCallback?.invoke(ToastMessage("Error", 1))
        viewModel.updateCallback?.invoke(true)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backAsksBeforeDiscardingACameraPhoto() {
        // This extra marks the photo as taken with the camera, which makes Back ask before
        // discarding it.
        val activity = open(makePhoto(), Bundle().apply { putBoolean("extra_is_camera_photo", true) }).get()
        activity.onBackPressed()
        // Back opened a dialog instead of finishing; only its positive button ends the editor.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(activity.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun backLeavesAPhotoThatIsNotFromTheCamera() {
        val activity = open(makePhoto()).get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Only RESULT_OK is ruled out; the exact result code is not pinned.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aPhotoThatCannotBeOpenedEndsTheEditorCancelledAndAGoodOneStillLoads() {
        val intent = LandscapeIntents.buildOpenIntent(context, Uri.fromFile(File(context.cacheDir, "missing.png")), null)
        val activity = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        // The missing file never yields data, so open() would time out; the test waits for the
        // activity to finish instead.
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The failed load leaves nothing behind that stops a later photo from reaching the rotate
        // step.
        assertTrue(open(makePhoto()).get().getCurrentFragment() is RotateFragment)
    }
}
