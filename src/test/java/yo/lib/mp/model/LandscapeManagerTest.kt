/*
 * Checks how the landscape manager picks landscape ids: the stored default and whether it survives
 * a simulated restart, which locations follow the default, and how the #random id moves through
 * the available landscapes at each start. A restart idles the main looper, so queued work runs,
 * and then calls the application's onCreate again to rebuild the model.
 */
package yo.lib.mp.model

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class LandscapeManagerTest {
    private fun restart() {
        shadowOf(Looper.getMainLooper()).idle()
        RuntimeEnvironment.getApplication().onCreate()
    }

    @Test
    fun theDefaultIsTheVillageAndAChangedDefaultSurvivesARestart() {
        assertTrue(YoModel.landscapeManager.defaultLandscapeId.endsWith(".village"))
        YoModel.landscapeManager.defaultLandscapeId = "lake"
        restart()
        assertEquals("lake", YoModel.landscapeManager.defaultLandscapeId)
    }

    @Test
    fun aLocationFollowsTheDefaultOnlyWhenItIsGlobal() {
        // A location set to "#global" follows the default, one with its own id keeps it, and an
        // unknown location also gets the default.
        LocationInfoCollection.put(LocationInfo("gn:1").apply { landscapeId = "#global" })
        LocationInfoCollection.put(LocationInfo("gn:2").apply { landscapeId = "harbour" })
        val manager = YoModel.landscapeManager
        manager.defaultLandscapeId = "lake"
        assertEquals("lake", manager.resolveLandscapeIdForLocationId("gn:1"))
        assertEquals("harbour", manager.resolveLandscapeIdForLocationId("gn:2"))
        assertEquals("lake", manager.resolveLandscapeIdForLocationId("gn:unknown"))
        // Once geo-location is enabled, a global location takes the geo-location's landscape: gn:1
        // gives hills instead of lake, while gn:2 keeps its own harbour.
        YoModel.locationManager.isGeoLocationEnabled = true
        YoModel.locationManager.geoLocationInfo.landscapeId = "hills"
        assertEquals("hills", manager.resolveLandscapeIdForLocationId("gn:1"))
        assertEquals("harbour", manager.resolveLandscapeIdForLocationId("gn:2"))
    }

    @Test
    fun randomMovesOnToTheNextLandscapeAtEachStart() {
        // Landscapes added to the repo come after the built-in ones, so the street is first and
        // lake second.
        YoModel.landscapeRepo.addLandscapeId("lake")
        YoModel.landscapeRepo.addLandscapeId("harbour")
        // After the village the street, the other built-in landscape, comes first.
        YoModel.landscapeManager.start()
        assertEquals(YoModel.streetLandscapeId, YoModel.landscapeManager.resolveLandscapeId("#random"))
        YoModel.landscapeManager.start()
        assertEquals("lake", YoModel.landscapeManager.resolveLandscapeId("#random"))
        // The repo entries are added again after the restart, and the rotation gives street, then
        // lake, then harbour.
        restart()
        YoModel.landscapeRepo.addLandscapeId("lake")
        YoModel.landscapeRepo.addLandscapeId("harbour")
        // The app's own start moved on among the built-in landscapes only, to the village.
        YoModel.landscapeManager.start()
        assertEquals(YoModel.streetLandscapeId, YoModel.landscapeManager.resolveLandscapeId("#random"))
        YoModel.landscapeManager.start()
        assertEquals("lake", YoModel.landscapeManager.resolveLandscapeId("#random"))
        YoModel.landscapeManager.start()
        assertEquals("harbour", YoModel.landscapeManager.resolveLandscapeId("#random"))
        // A concrete id resolves to itself; only #random rotates.
        assertEquals("lake", YoModel.landscapeManager.resolveLandscapeId("lake"))
    }
}
