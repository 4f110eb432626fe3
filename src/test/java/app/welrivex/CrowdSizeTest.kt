/*
 * Robolectric tests count the men on the street in May, through StreetRun with a setup lambda.
 * They compare the count on a plain day, on a notable date, during the holiday and with no
 * temperature.
 */
package app.welrivex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.YoModel
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CrowdSizeTest {
    /**
     * Selects the village landscape as default, sets the home time with May and 12, and runs
     * before() last, so a test's change comes after the time is set. Returns the street's man
     * count.
     */
    private fun crowdAtNoon(before: () -> Unit = {}): Int {
        val run = StreetRun {
            YoModel.landscapeManager.defaultLandscapeId = YoModel.villageLandscapeId
            setHomeTime(Calendar.MAY, 12)
            before()
        }
        return run.welriVex.men.size
    }

    @Test
    fun aNotableDateDoublesTheCrowd() {
        val usual = crowdAtNoon()
        val notable = crowdAtNoon {
            val info = checkNotNull(YoModel.mainLocation.info)
            val day = YoModel.mainMoment.moment.getLocalTime().let {
                // Day of the year from the local time in milliseconds, read in a GMT calendar so
                // no zone offset shifts it.
                Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")).apply { timeInMillis = it }.get(Calendar.DAY_OF_YEAR)
            }
            // Stores today's day under key 3 of the location's notable dates.
            info.notableDates[3] = setOf(day)
        }
        // 25 men at 7/12 activity is 14, twice that on the date; one may already have walked off.
        assertTrue(usual in 13..14)
        assertTrue(notable in 27..28)
    }

    @Test
    fun theHolidayAddsTwo() {
        val run = StreetRun {
            YoModel.landscapeManager.defaultLandscapeId = YoModel.villageLandscapeId
            setHomeTime(Calendar.DECEMBER, 12, 30)
        }
        assertTrue(run.welriVex.context.holiday.isActive())
        // 14 at this hour and 2 for the holiday; one of them may already have walked off the street.
        assertTrue(run.welriVex.men.size in 15..16)
    }

    @Test
    fun nobodyWalksWhileTheTemperatureIsUnknown() {
        // The temperature is cleared through reflectJson(null) before the street is read.
        val count = crowdAtNoon { YoModel.mainMoment.weather.temperature.reflectJson(null) }
        assertEquals(0, count)
    }
}
