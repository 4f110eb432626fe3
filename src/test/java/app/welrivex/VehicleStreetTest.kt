/*
 * Tests that vehicles with drivers cross the street at a summer noon and leave, and that none
 * appear in winter or on a summer night. Each test starts a StreetRun and pins the home moment
 * with setTime. It then runs virtual time and reads welriVex.vehicles and vehicleCount.
 */
package app.welrivex

import app.street.vehicle.Vehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.YoModel
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class VehicleStreetTest {
    /** The home moment held at the local hour of a day of the month (Calendar month). */
    private fun setTime(month: Int, hour: Int) {
        val model = YoModel.mainMoment
        // Live tracking is off so the moment stays where setTime puts it.
        model.astro.setLiveTracking(false)
        val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        c.clear()
        c.set(2026, month, 15)
        val day = c.timeInMillis
        // The 15th's GMT midnight plus 0..47 hours covers zones on both sides of GMT. first keeps
        // the first instant whose local hour matches and throws NoSuchElementException if none
        // does.
        val t = (0 until 48).map { day + it * 3600000L }.first {
            model.moment.setGmt(it)
            model.moment.getLocalRealHour().toInt() == hour
        }
        model.moment.setGmt(t)
    }

    @Test
    fun vehiclesWithRidersPassInSummerDaytime() {
        val run = StreetRun()
        setTime(Calendar.JULY, 12)
        assertEquals("summer", run.welriVex.context.seasonId)
        var seen: Vehicle? = null
        // After 130 one-second steps, seen holds the first vehicle found, even if it has left
        // since.
        for (i in 0 until 130) {
            run.run(1000)
            seen = seen ?: run.welriVex.vehicles.firstOrNull()
        }
        assertTrue(run.welriVex.vehicleCount >= 1)
        val v = checkNotNull(seen)
        assertTrue(v.driver != null)
        // It drives along its street and leaves past the far end.
        run.run(10000)
        assertTrue(v !in run.welriVex.vehicles)
        assertTrue(v.parent == null)
    }

    @Test
    fun noVehicleInWinter() {
        val run = StreetRun()
        setTime(Calendar.JANUARY, 12)
        assertEquals("winter", run.welriVex.context.seasonId)
        // 200000 ms is 200 seconds of virtual time with no vehicle allowed.
        run.run(200000)
        assertEquals(0, run.welriVex.vehicleCount)
    }

    @Test
    fun noVehicleAtNightInSummer() {
        val run = StreetRun()
        setTime(Calendar.JULY, 3)
        run.run(200000)
        assertEquals(0, run.welriVex.vehicleCount)
    }
}
