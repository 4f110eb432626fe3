package app.welrivex

import app.street.man.Man
import app.street.man.RouteScript
import door.Door
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class PedestrianManagerTest {
    @Test
    fun morePedestriansAtTheMorningPeakThanAtNight() {
        val peak = StreetRun { setHomeTime(Calendar.MAY, 8) }
        // The weather is checked first, so a missing temperature shows up here and not as a low
        // count below.
        assertTrue(peak.welriVex.context.weather.temperature.isProvided())
        val atPeak = peak.welriVex.men.size
        val night = StreetRun {
            // The street stays selected from the first start: load it anew at night.
            YoModel.landscapeManager.defaultLandscapeId = YoModel.villageLandscapeId
            setHomeTime(Calendar.MAY, 3)
        }
        val atNight = night.welriVex.men.size
        assertTrue("$atPeak at 8, $atNight at 3", atPeak > atNight)
        assertTrue(atPeak >= 15)
        // The crowd's own count agrees with the list of men.
        assertEquals(atNight, night.welriVex.context.crowdStats.menCount)
    }

    @Test
    fun pedestriansWalkTheirRoutesAndLeave() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        // A walker: the crowd also holds men who sit, stroll, or stand at the market's entrances.
        val man = run.welriVex.men.first { it.manScript is RouteScript }
        // One walking up a street, past its corner, keeps his x.
        val x = man.worldX
        val z = man.worldZ
        run.run(2000)
        // Two seconds on, he has moved, or has already left at the end of a short route.
        assertTrue(man.worldX != x || man.worldZ != z || man.isDisposed)
        // Forty more seconds, a second at a time: 42 seconds in all since the start.
        for (i in 0 until 40) run.run(1000)
        // Every man of the first crowd has reached the end of his route by now.
        assertTrue(man.isDisposed)
        assertFalse(man in run.welriVex.men)
    }

    @Test
    fun aManWalksIntoAHouseThroughItsDoor() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val before = run.welriVex.men.toSet()
        run.welriVex.pedestrianManager.spawnDoorTrip()
        run.run(100)
        // The trip adds exactly one man within a tenth of a second.
        val man: Man = (run.welriVex.men.toSet() - before).single()
        val doors = run.welriVex.doorLocations.map { it.door }
        var inDoorway: Door? = null
        // Up to 1200 steps of 100 ms, so two minutes of stage time at most.
        for (i in 0 until 1200) {
            run.run(100)
            // The first door seen open with a man placed is kept. Once he is gone, it must be shut
            // and empty again.
            inDoorway = inDoorway ?: doors.firstOrNull { it.open && it.manPlaced }
            if (man.isDisposed) break
        }
        val door = checkNotNull(inDoorway)
        assertTrue(man.isInsideHouse)
        assertTrue(man.isDisposed)
        assertFalse(door.open)
        assertFalse(door.manPlaced)
    }
}
