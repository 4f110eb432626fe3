/*
 * Checks, under Robolectric, that the live wallpaper's engine builds a moment for the home
 * location when it is created, keeps that moment updating as simulated time passes, and stops
 * every update once it is destroyed.
 */
package wallpaper

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LandscapeWallpaperServiceTest {
    @Test
    fun theEngineTracksTheHomeMomentLiveAndDisposesIt() {
        val service = Robolectric.setupService(LandscapeWallpaperService::class.java)
        val engine = service.onCreateEngine() as LandscapeWallpaperService.LandscapeEngine
        // onCreate is called by hand because the engine comes straight from onCreateEngine rather
        // than from the system, and this call is what fills moment and win.
        engine.onCreate(engine.surfaceHolder)
        val moment = engine.moment!!
        assertEquals(LocationManager.HOME, moment.location.id)
        assertEquals(YoModel.locationManager.resolveHomeId(), moment.location.resolvedId)
        // It shows the landscape of the home location.
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId(LocationManager.HOME), engine.win!!.updater.landscapeId)
        assertTrue(engine.win!!.landscapeModel.controller.isVisible())

        var changes = 0
        // The test needs at least two change events over two simulated minutes, so the moment must
        // tick on its own rather than be set once.
        moment.momentModel.onChange.add(EventListener<Any?> { changes++ })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(changes >= 2)

        engine.onDestroy()
        assertNull(engine.moment)
        assertNull(engine.win)
        // The listener stays attached after destroy, so zero changes over thirty minutes shows the
        // disposed moment itself stopped emitting.
        changes = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        assertEquals(0, changes)
    }
}
