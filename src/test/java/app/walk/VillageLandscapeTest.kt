/*
 * Checks how the village landscape is built and behaves on the main screen. Most tests launch
 * MainActivity under Robolectric, lay the window out with measure and layout, and reach the
 * LandscapeController through the window's screen host. They then read the display tree by child
 * name, read the controller's private fields by reflection, or change global YoModel state,
 * advancing the main looper with idleFor so timers run. Other tests switch the landscape or the
 * location and check that the old controller is disposed and replaced. The last two build a
 * LandscapeController or a LoadTask directly, without the activity.
 */
package app.walk

import android.content.Intent
import android.os.Looper
import android.view.View
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import props.PropLayer
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.Task
import sound.SoundController
import time.TimeUtils
import village.props.WindSock
import wind.WindModel
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.MainWindow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VillageLandscapeTest {
    private fun start(): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun win(controller: ActivityController<MainActivity>): MainWindow =
        (controller.get().getCurrentFragment() as MainFragment).win

    /**
     * The cast throws whenever the screen shows a controller other than LandscapeController.
     */
    private fun village(win: MainWindow) = win.screenHost.screen.landscapeController as LandscapeController

    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun layout(win: MainWindow, w: Int, h: Int) {
        win.view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, w, h)
    }

    /**
     * Reflection reads a private field declared on LandscapeController itself. A renamed field
     * throws NoSuchFieldException. The cast is unchecked, so a wrong T fails only where the value
     * is used.
     */
    private fun <T> field(o: Any, name: String): T {
        val f = LandscapeController::class.java.getDeclaredField(name)
        f.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return f.get(o) as T
    }

    /**
     * single throws unless life holds exactly one PropLayer.
     */
    private fun props(village: LandscapeController): PropLayer =
        village.life.children.filterIsInstance<PropLayer>().single()

    /** A GMT time today when the home location's sun is below (night) or above the horizon. */
    private fun homeTime(night: Boolean): Long {
        // homeTime's main effect is to move the global mainMoment: the matching hour stays set
        // after the call, and callers rely on that rather than on the returned value.
        val moment = YoModel.mainMoment
        // floorMod rounds down to a whole DAY_MS even for negative times. Example: with now = 2.5
        // × DAY_MS, day = 2 × DAY_MS.
        val day = TimeUtils.now() - Math.floorMod(TimeUtils.now(), TimeUtils.DAY_MS)
        // Each of the 24 hourly GMT times from day is tried in order. first throws
        // NoSuchElementException when no hour gives the wanted night state.
        return (0 until 24).map { day + it * 3600000L }.first {
            moment.moment.setGmt(it)
            moment.astro.isNight() == night
        }
    }

    @Test
    fun homeScreenBuildsTheVillageLayersInOrderWithTheCamera() {
        val win = win(start())
        layout(win, 800, 1000)
        val village = village(win)
        assertEquals(YoModel.landscapeManager.defaultLandscapeId, win.updater.landscapeId)
        // The controller's state host shows one season container first, and its children are the
        // ordered layers checked next.
        val season = village.getStateHost().content.children.first()
        assertEquals(
            listOf("sky", "firs", "life", "balloons", "birds", "seasonEffect", "ground", "road", "ground_front", "actors"),
            season.children.map { it.name }
        )
        // The ground's shape is drawn first, under all that stands on it.
        assertEquals("ground", season.contentContainer.children.first().name)
        // life's children appear in declaration order here, while the draw order in
        // contentContainer is checked separately below.
        assertEquals(listOf("fence", "props", "garland_mc", "newyearTree", "well_rocks", "pond_bottom", "pond_top"), village.life.children.map { it.name })
        // The pond bottom is an underlay: drawn first in life's container.
        assertEquals("pond_bottom", village.life.contentContainer.children.first().name)
        val camera = village.getStateHost().cameraSettings
        // These camera values hold for the 800 x 1000 layout; the centre x of 400 is half the
        // width.
        assertEquals(740f, camera.getGroundY(), 0.01f)
        assertEquals(-130f, camera.getEyeY(), 0.01f)
        assertEquals(400f, camera.getCenterX(), 0.01f)
        assertTrue(village.getUiLayer() != null)
        assertTrue(win.screenHost.screen.landscapeNest.children.contains(village.container))
    }

    @Test
    fun windAndSoundFollowPlayAndPause() {
        val controller = start()
        val village = village(win(controller))
        val wind = field<WindModel>(village, "windModel")
        val sound = field<SoundController>(village, "soundController")
        // Wind is read through the private windModel field and must already be playing after
        // setup.
        assertTrue(wind.isPlay)
        run(1000)
        val played = wind.timeMs
        assertTrue(played > 0)
        assertTrue(sound.wind.isPlaying)
        controller.pause()
        assertFalse(wind.isPlay)
        assertTrue(sound.playing.isEmpty())
        run(1000)
        // While paused, wind time does not advance: a second of looper time leaves timeMs where it
        // was.
        assertEquals(played, wind.timeMs)
        controller.resume()
        assertTrue(sound.wind.isPlaying)
        // playCount 2 counts the wind sound's start at launch and its restart on resume.
        assertEquals(2, sound.wind.playCount)
    }

    @Test
    fun resizeLaysTheSceneOutAgain() {
        val win = win(start())
        layout(win, 800, 1000)
        val village = village(win)
        val ground = village.getStateHost().container.let { find(it, "ground") }
        assertEquals(800f, ground.width, 0.01f)
        val route = village.getSceneState()
        // Route node 1 sits at half the width: 400 for 800 wide, then 600 for 1200 wide.
        assertEquals(400f, route.getNode(1).position.x, 0.01f)
        layout(win, 1200, 500)
        assertEquals(1200f, ground.width, 0.01f)
        // Going from 1000 to 500 high halves the scale. The ground line follows it: 740 × 0.5 =
        // 370.
        assertEquals(0.5f, village.getStateHost().scale, 0.001f)
        assertEquals(370f, village.getStateHost().cameraSettings.getGroundY(), 0.01f)
        assertEquals(600f, village.getSceneState().getNode(1).position.x, 0.01f)
    }

    @Test
    fun lanternsLightAtNightAndNotByDayForTheHomeTime() {
        val win = win(start())
        val village = village(win)
        val lanterns = props(village).contentContainer.getChildByName("lanterns_mc") as DisplayObjectContainer
        val lamps = (1..8).map { (lanterns.getChildByName("lantern${it}_mc") as DisplayObjectContainer).getChildByName("light_mc") }
        val poles = props(village).contentContainer.getChildByName("poles_mc") as DisplayObjectContainer
        val poleLamp = (poles.getChildByName("pole3_mc") as DisplayObjectContainer).getChildByName("light_mc")
        // Called only for its effect of setting mainMoment to a night hour. The lights are read
        // straight after, with no looper run.
        homeTime(night = true)
        assertTrue(lamps.all { it.isVisible } && poleLamp.isVisible)
        // Channel 0 of the lantern body's color transform is compared between night and day.
        // colorTransform must be non-null, or !! throws.
        val nightBody = lanterns.getChildByName("lantern1_mc").let { (it as DisplayObjectContainer).getChildByName("body_mc").colorTransform!![0] }
        homeTime(night = false)
        assertTrue(lamps.none { it.isVisible })
        assertFalse(poleLamp.isVisible)
        val dayBody = (lanterns.getChildByName("lantern1_mc") as DisplayObjectContainer).getChildByName("body_mc").colorTransform!![0]
        assertTrue("props are tinted darker at night", nightBody < dayBody)
    }

    @Test
    fun windSockSwingsWithTheWind() {
        val win = win(start())
        val village = village(win)
        val windSock = props(village).locations.filterIsInstance<WindSock>().single()
        val sock = windSock.findChild("Sock")!!
        // The swing check needs some wind, so this guards against a calm start.
        assertTrue(village.context.getWindSpeed() > 0)
        val first = sock.rotation
        assertTrue("the sock stands out from hanging", first < 90f)
        run(500)
        // Half a second of looper time must change the sock's angle.
        assertTrue(first != sock.rotation)
    }

    @Test
    fun panelOverlayShowsOnlyWhileTheLandscapeIsHidden() {
        val win = win(start())
        val overlay = win.screenHost.screen.panel.overlay
        run(100)
        assertFalse(overlay.isVisible)
        // Hiding the landscape through its controller shows the panel overlay after a looper run,
        // and showing it again hides the overlay.
        win.landscapeModel.controller.setVisible(false)
        run(100)
        assertTrue(overlay.isVisible)
        win.landscapeModel.controller.setVisible(true)
        run(100)
        assertFalse(overlay.isVisible)
    }

    @Test
    fun aLandscapeWithNoControllerLeavesTheOverlayAndTheVillageComesBack() {
        val win = win(start())
        val first = village(win)
        // Setting this id must dispose the village within 100 ms of looper time, empty the
        // landscape nest and show the overlay.
        YoModel.landscapeManager.defaultLandscapeId = "#none"
        run(100)
        assertTrue(first.isDisposed)
        assertTrue(win.screenHost.screen.panel.overlay.isVisible)
        assertTrue(win.screenHost.screen.landscapeNest.children.isEmpty())
        YoModel.landscapeManager.defaultLandscapeId = YoModel.villageLandscapeId
        run(100)
        // Restoring the village id builds a new controller instead of reviving the disposed one.
        assertNotSame(first, village(win))
        assertFalse(win.screenHost.screen.panel.overlay.isVisible)
    }

    @Test
    fun anotherLocationReloadsTheLandscape() {
        val win = win(start())
        val first = village(win)
        // Selecting another location disposes the controller synchronously: there is no looper run
        // before the asserts.
        YoModel.mainLocation.select("gn:524901")
        assertTrue(first.isDisposed)
        assertNotSame(first, village(win))
        assertTrue(YoModel.villageLandscapeId in YoModel.landscapeRepo.getLandscapeIds())
    }

    @Test
    fun aLandscapeDisposedBeforeItsInitDoesNotThrow() {
        // The controller is built and disposed without ever being initialized or added to a
        // window.
        val village = LandscapeController()
        village.dispose()
        assertTrue(village.isDisposed)
    }

    @Test
    fun aLoadTaskWaitsForATaskStartedAlready() {
        var ends = 0
        // The inner task does nothing on start and finishes only when the test calls end, which
        // exposes the protected done.
        val inner = object : Task() {
            override fun doStart() {}
            fun end() = done()
        }
        inner.start()
        val load = LoadTask(inner)
        load.setOnFinishCallbackFun { ends++ }
        load.start()
        // inner was already started, so load cannot finish on its own and waits for inner to end.
        assertFalse(load.isFinished)
        inner.end()
        assertTrue(load.isSuccess)
        // The finish callback must run exactly once when inner ends.
        assertEquals(1, ends)
    }

    /**
     * Depth-first search by name, in child order. runCatching swallows the NoSuchElementException
     * from a subtree without a match, and the search moves on to the next sibling. The return
     * inside runCatching leaves find itself with the first match. Only Quads match, so a container
     * with the right name is searched rather than returned.
     */
    private fun find(c: DisplayObjectContainer, name: String): Quad {
        for (child in c.children) {
            if (child is Quad && child.name == name) return child
            if (child is DisplayObjectContainer) runCatching { return find(child, name) }
        }
        throw NoSuchElementException(name)
    }
}
