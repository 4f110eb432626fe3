/*
 * Drives the landscape editor's horizon page inside a running main activity. Opening the page
 * turns off the backdrop, nest, parallax and viewport fitting, and dragging the bubble sets the
 * landscape's horizon level. Leaving the page restores the view, and the level is kept across a
 * restart. Each window gets a fixed 800 by 1000 layout, and the looper is idled 100 ms after each
 * step so queued layout and rendering run. The bubble is the first AtlasSprite on the screen, and
 * drags go straight to the stage.
 */
package yo.lib.mp.window.edit

import android.content.Intent
import android.os.Looper
import android.view.View
import app.main.MainFragment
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
import rs.lib.mp.pixi.AtlasSprite
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent
import yo.activity.MainActivity
import yo.lib.mp.window.MainWindow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HorizonPageTest {
    private fun start(): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * The fixed 800 by 1000 size makes every position in the assertions known in advance.
     */
    private fun win(controller: ActivityController<MainActivity>): MainWindow {
        val win = (controller.get().getCurrentFragment() as MainFragment).win
        win.view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, 800, 1000)
        run()
        return win
    }

    private fun run() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun thumb(win: MainWindow): AtlasSprite? = win.screenHost.screen.children.filterIsInstance<AtlasSprite>().firstOrNull()

    private fun level(win: MainWindow): Float = win.screenHost.screen.landscapeController.getLandscapeInfo()!!.manifest.horizonLevel

    /**
     * The down event lands on the bubble itself, and the move and end events keep its x and change
     * only y. endAction lets a test end with CANCEL instead of UP.
     */
    private fun drag(win: MainWindow, toY: Float, endAction: Int = RsMotionEvent.UP) {
        val thumb = thumb(win)!!
        val stage = win.view.renderer.stage
        stage.dispatchMotion(RsMotionEvent(RsMotionEvent.DOWN, thumb.x, thumb.y))
        stage.dispatchMotion(RsMotionEvent(RsMotionEvent.MOVE, thumb.x, toY))
        stage.dispatchMotion(RsMotionEvent(endAction, thumb.x, toY))
        run()
    }

    /**
     * Destroys the activity, lets its teardown run, reruns the application's onCreate and starts a
     * fresh activity, so only stored state carries over.
     */
    private fun restart(controller: ActivityController<MainActivity>): MainWindow {
        controller.pause().stop().destroy()
        run()
        RuntimeEnvironment.getApplication().onCreate()
        return win(start())
    }

    @Test
    fun theBubbleSetsTheHorizonLevelWhichSurvivesARestartAndLeavingRestoresTheView() {
        val controller = start()
        val win = win(controller)
        val screen = win.screenHost.screen
        val landscape = screen.landscapeController
        win.openLandscapeEditor()
        run()
        assertTrue(win.editor!!.page is HorizonPage)
        assertFalse(screen.backdrop.isVisible)
        assertFalse(screen.landscapeNest.nestEnabled)
        assertFalse(landscape.context.isParallaxEnabled)
        assertFalse(landscape.layers.mainLayer.parallaxLayer.isEnabled)
        assertFalse(landscape.spineHost.fitToViewportWidth)
        // With no level kept, the bubble starts at 80% of the landscape's height.
        assertEquals(800f, thumb(win)!!.y, 0.5f)
        // 80% of the 1000-pixel height is 800, so both the bubble and the level sit there.
        assertEquals(800f, level(win), 0.5f)

        drag(win, 300f)
        assertEquals(300f, level(win), 0.5f)
        assertEquals(300f, thumb(win)!!.y, 0.5f)
        // The quad picked by its colour spans from the level to the bottom: top at 300 and height
        // 1000 - 300 = 700.
        val quad = screen.children.filterIsInstance<Quad>().first { it.color == 0x73D569 }
        assertEquals(300f, quad.y, 0.5f)
        assertEquals(700f, quad.height, 0.5f)

        // Back closes the editor; the program stays.
        controller.get().onBackPressed()
        run()
        assertNull(win.editor)
        assertFalse(controller.get().isFinishing)
        assertTrue(screen.backdrop.isVisible)
        assertTrue(screen.landscapeNest.nestEnabled)
        assertTrue(landscape.context.isParallaxEnabled)
        assertTrue(landscape.layers.mainLayer.parallaxLayer.isEnabled)
        assertTrue(landscape.spineHost.fitToViewportWidth)
        // Closing the editor also removes the bubble from the screen.
        assertNull(thumb(win))

        val again = restart(controller)
        // Level 300 is kept, and reopening the editor puts the bubble back there rather than at
        // the default 800.
        assertEquals(300f, level(again), 0.5f)
        again.openLandscapeEditor()
        run()
        assertEquals(300f, thumb(again)!!.y, 0.5f)
    }

    @Test
    fun aLayoutBeforeThePageStartedLeavesTheScreenAlone() {
        val win = win(start())
        // A page that is built but never started must neither add children nor start GL when laid
        // out.
        val page = LandscapeEditor(win).pages.first() as GlPage
        val before = win.screenHost.screen.children.toList()
        page.layout()
        page.onAfterScreenLayout()
        assertEquals(before, win.screenHost.screen.children)
        assertFalse(page.isGlRunning)
    }

    @Test
    fun aResizeRightAfterOpeningLaysOutTheStartedPage() {
        val win = win(start())
        win.openLandscapeEditor()
        // Resizing right after opening, without idling, still lays out the started page, with the
        // bubble's x at half the new 600 width.
        win.view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, 600, 500)
        assertTrue((win.editor!!.page as GlPage).isGlRunning)
        assertEquals(300f, thumb(win)!!.x, 0.5f)
    }

    @Test
    fun aDragAboveTheLandscapeStopsAtItsTop() {
        val win = win(start())
        win.openLandscapeEditor()
        run()
        // A drag to -50 is clamped to 0, the top of the landscape.
        drag(win, -50f)
        assertEquals(0f, level(win), 0.5f)
        assertEquals(0f, thumb(win)!!.y, 0.5f)
    }

    @Test
    fun aCancelledDragIsKeptAsAReleaseIs() {
        val controller = start()
        val win = win(controller)
        win.openLandscapeEditor()
        run()
        // Ending with CANCEL stores the level just as UP does and brings the controls back, and
        // the restart then reads the stored 450.
        drag(win, 450f, RsMotionEvent.CANCEL)
        assertTrue(win.screenHost.screen.controls.isVisible)
        assertEquals(450f, level(restart(controller)), 0.5f)
    }

    @Test
    fun leavingThePageKeepsParallaxOffWhenTheUserHadItOff() {
        val win = win(start())
        val context = win.screenHost.screen.landscapeController.context
        // Parallax the user turned off before opening stays off after closing, so closing restores
        // the earlier value instead of forcing it on.
        context.setParallaxEnabled(false)
        win.openLandscapeEditor()
        run()
        win.closeLandscapeEditor()
        run()
        assertFalse(context.isParallaxEnabled)
    }
}
