/*
 * Robolectric tests that start the app through StreetRun with the street landscape as the default.
 * They check that the landscape is resolved by its id, that random selection reaches it, that a
 * tap on the carriage plays a baby sound and a tap beside it plays nothing, that the activity
 * curve follows the local hour unless pinned, and that the sky and ground quads fill the
 * 1000-pixel-high view and darken at night. Each test builds its own StreetRun and moves the main
 * looper on in virtual time through run(ms), so no test waits in real time.
 */
package app.welrivex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.pixi.Quad
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class StreetLandscapeTest {
    @Test
    fun theStreetLandscapeIsResolvedByItsIdAndHoldsTheStreets() {
        val run = StreetRun()
        // The window's updater must hold exactly the street id, and the street must own two
        // streets whose owner is the same WelriVex instance.
        assertEquals(YoModel.streetLandscapeId, run.win.updater.landscapeId)
        assertTrue(run.street.isLoaded)
        assertEquals(2, run.welriVex.streets.size)
        assertTrue(run.welriVex.streets.all { it.owner === run.welriVex })
    }

    @Test
    fun randomComesToTheStreetInTurn() {
        val run = StreetRun()
        assertTrue(YoModel.streetLandscapeId in YoModel.landscapeRepo.getLandscapeIds())
        YoModel.landscapeManager.defaultLandscapeId = YoModel.villageLandscapeId
        run.run(100)
        // The loop ends only when repeated start() calls leave the random controller on the street
        // id, so it depends on the id being among the repo's ids, as asserted just above.
        while (YoModel.landscapeManager.randomController.currentId != YoModel.streetLandscapeId) {
            YoModel.landscapeManager.start()
        }
        // Once the random controller is on the street, the "#random" default lets its current
        // choice be loaded on the next run.
        YoModel.landscapeManager.defaultLandscapeId = "#random"
        run.run(100)
        assertEquals(YoModel.streetLandscapeId, run.win.updater.landscapeId)
        assertTrue(run.win.screenHost.screen.landscapeController is StreetLandscape)
    }

    @Test
    fun aTapOnTheCarriagePlaysABabySound() {
        val run = StreetRun()
        // Half a second of virtual time passes before the carriage is read; checkNotNull fails the
        // test if there is none by then.
        run.run(500)
        val carriage = checkNotNull(run.street.life.carriage)
        val hit = checkNotNull(carriage.hitRect)
        // The point is the centre of hitRect in the carriage's own coordinates; tapAt maps it to
        // the stage with localToGlobal before dispatching down and up events.
        run.tapAt(carriage, hit.x + hit.width / 2f, hit.y + hit.height / 2f)
        val played = run.street.getSoundManager().played
        assertEquals(1, played.size)
        // The pattern accepts baby-1 to baby-10 only, and the sound name is passed as the failure
        // message.
        assertTrue(played[0], Regex("baby-([1-9]|10)").matches(played[0]))
        assertTrue(carriage.label != null)
    }

    @Test
    fun aTapBesideTheCarriagePlaysNothing() {
        val run = StreetRun()
        run.run(500)
        val carriage = checkNotNull(run.street.life.carriage)
        val hit = checkNotNull(carriage.hitRect)
        // x = hit.x + 3 × width lies two widths past the right edge of the hit area, so the tap
        // misses it.
        run.tapAt(carriage, hit.x + hit.width * 3f, hit.y + hit.height / 2f)
        assertTrue(run.street.getSoundManager().played.isEmpty())
    }

    @Test
    fun activityFollowsTheHourUnlessPinned() {
        val run = StreetRun()
        val curve = ActivityCurve(run.welriVex.context)
        val moment = run.welriVex.context.moment
        // Subtracting the local time of day, taken with floorMod so it stays in 0..86399999 ms,
        // gives the GMT instant of local midnight; adding 8.5 × 3600000 = 30600000 ms then lands
        // on 08:30 local.
        val day = moment.gmt - Math.floorMod(moment.getLocalTime(), 86400000L)
        moment.setGmt(day + (8.5 * 3600000).toLong())
        assertEquals(1f, curve.activityFactor, 0.001f)
        moment.setGmt(day + 3 * 3600000L)
        assertTrue(curve.activityFactor < 0.3f)
        // Assigning activityFactor pins it, and it must read back exactly 0.5 with zero tolerance
        // whatever the hour.
        curve.activityFactor = 0.5f
        assertEquals(0.5f, curve.activityFactor, 0.0f)
    }

    @Test
    fun theSkyAndTheGroundFillTheViewAndShowDayAndNightApart() {
        // Calendar months start at 0, so 6 is July, held at local noon before StreetRun picks the
        // landscape.
        val run = StreetRun { setHomeTime(6, 12) }
        val parts = run.street.getStateHost().content.children
        val sky = parts.first { it.name == "sky" }.contentContainer.children[0] as Quad
        val ground = parts.first { it.name == "ground" }.contentContainer.children[0] as Quad
        assertEquals(0f, sky.y, 0.01f)
        assertEquals(sky.height, ground.y, 1f)
        // The ground must end at y = 1000, the height StreetRun lays the view out with.
        assertEquals(1000f, ground.y + ground.height, 0.01f)
        // The first colour-transform entry of each quad at noon is kept to compare with midnight.
        val daySky = sky.colorTransform!![0]
        val dayGround = ground.colorTransform!![0]
        // No run(ms) follows, so both transforms must already be lower right after the moment is
        // moved to midnight.
        setHomeTime(6, 0)
        assertTrue(sky.colorTransform!![0] < daySky)
        assertTrue(ground.colorTransform!![0] < dayGround)
    }
}
