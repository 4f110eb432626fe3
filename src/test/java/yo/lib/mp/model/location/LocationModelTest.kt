/*
 * Checks the location model: how the home resolves, what a moment gives for local time, night and
 * season at fixed GMT instants, how weather age follows the update time, and how an unknown id
 * falls back. Times are parsed from ISO text, so each case is a known instant.
 */
package yo.lib.mp.model.location

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil
import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationModelTest {
    private fun gmt(text: String) = TimeUtils.parse(text)

    @Test
    fun theHomeResolvesToACityWithANameAndTimeZone() {
        val home = YoModel.mainLocation
        assertEquals(LocationManager.HOME, home.id)
        val info = home.info!!
        assertTrue(info.id.startsWith("gn:"))
        assertTrue(info.name.isNotEmpty())
        // The home's time zone must equal the device offset of the test environment.
        assertEquals(TimeUtils.timezoneOffset(), info.timeZone)
    }

    @Test
    fun theMomentGivesLocalTimeDayNightAndSeason() {
        val moscow = MomentModel(Location("gn:524901", "test"), "test")
        moscow.moment.setGmt(gmt("2026-07-01T09:30:00Z"))
        // 09:30 GMT read as 12.5 local hours puts the location named moscow three hours ahead: 9.5
        // + 3 = 12.5.
        assertEquals(12.5f, moscow.moment.getLocalRealHour())
        assertFalse(moscow.astro.isNight())
        assertEquals("summer", moscow.day.seasonId)
        moscow.moment.setGmt(gmt("2026-01-15T21:00:00Z"))
        assertTrue(moscow.astro.isNight())
        assertEquals("winter", moscow.day.seasonId)

        // The same January day that is winter for moscow is summer daytime for sydney, so the
        // season depends on the location and not only on the date.
        val sydney = MomentModel(Location("gn:2147714", "test"), "test")
        sydney.moment.setGmt(gmt("2026-01-15T02:00:00Z"))
        assertFalse(sydney.astro.isNight())
        assertEquals("summer", sydney.day.seasonId)
    }

    @Test
    fun theWeatherLoadsAndItsAgeFollowsTheUpdateTime() {
        val weather = YoModel.mainMoment.weather
        assertTrue(weather.temperature.isProvided())
        // Freshly loaded weather has an age of 0 seconds and the "just now" wording.
        assertEquals(0L, WeatherUtil.getWeatherAgeSec(weather))
        assertEquals("Updated just now", WeatherUtil.formatUpdateTimeWhen(weather.updateTime.value))

        // Moving the update time back by 300000 ms gives 300 seconds, which is formatted as 5
        // minutes.
        weather.updateTime.reflectJson(JsonUtil.parse("""{"value": "${TimeUtils.format(TimeUtils.now() - 300000)}"}""").jsonObject)
        assertEquals(300L, WeatherUtil.getWeatherAgeSec(weather))
        assertEquals("Updated 5 min ago", WeatherUtil.formatUpdateTimeWhen(weather.updateTime.value))
        // The current weather expires after 20 minutes and is loaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20))
        // The age back at 0 shows that the reload set a fresh update time.
        assertEquals(0L, WeatherUtil.getWeatherAgeSec(weather))
    }

    @Test
    fun anUnknownLocationResolvesToNothingAndTheLandscapeIsTheDefault() {
        val unknown = Location("gn:999999999", "test")
        // An id that does not resolve gives a null resolvedId and a weather age of -1, and its
        // landscape falls back to the default.
        assertNull(unknown.resolvedId)
        assertEquals(-1L, WeatherUtil.getWeatherAgeSec(MomentModel(unknown, "test").weather))
        assertEquals(YoModel.landscapeManager.defaultLandscapeId, YoModel.landscapeManager.resolveLandscapeIdForLocationId("gn:999999999"))
        // stripGnOrNull drops the "gn:" prefix and gives null for the home id.
        assertEquals("524901", LocationId.stripGnOrNull("gn:524901"))
        assertNull(LocationId.stripGnOrNull(LocationManager.HOME))
    }
}
