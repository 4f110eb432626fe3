package yo.lib.mp.model.location.moment

import core.Feedback
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/** What changed in a moment model. */
class MomentModelDelta(val all: Boolean, val astro: Boolean, val weather: Boolean)

/**
 * The time of a location: GMT now, and the same time in the location's time zone.
 */
class Moment(private val model: MomentModel) {
    var gmt = 0L
        private set

    fun setGmt(value: Long) {
        // Every set recomputes the season and sun and dispatches onChange.
        gmt = value
        model.update()
    }

    /** The local time, as GMT ms shifted by the location's time zone. */
    fun getLocalTime(): Long = gmt + (model.timeZone * 3600000).toLong()

    /** The location's time zone, as an offset in hours. */
    fun getTimeZone(): Float = model.timeZone

    /** Local hours since midnight, with their fraction. */
    fun getLocalRealHour(): Float = Math.floorMod(getLocalTime(), TimeUtils.DAY_MS) / 3600000f
}

/**
 * Where the sun is at the moment. Live tracking moves the moment along with the clock.
 */
class AstroModel(private val model: MomentModel) {
    /** Degrees above the horizon. */
    var sunElevation = 0.0
        internal set

    fun isNight(): Boolean = sunElevation < 0

    fun setLiveTracking(value: Boolean) {
        model.setLiveTracking(value)
    }
}

/**
 * The moment of a location: its time, sun, season and weather. Changes are dispatched by onChange
 * with a MomentModelDelta.
 */
class MomentModel(val location: Location, val name: String) {
    val onChange = Signal()
    val moment = Moment(this)
    @JvmField
    val astro = AstroModel(this)
    val day = Day()
    private var tracking = 0
    /**
     * Weather changes are passed on as a delta with only weather set.
     */
    private val onWeatherChange = EventListener<Any?> { onChange.dispatch(MomentModelDelta(all = false, astro = false, weather = true)) }

    init {
        // Subscribes before the first setGmt, so the first update already has the weather to hand.
        location.weather.current.onChange.add(onWeatherChange)
        moment.setGmt(TimeUtils.now())
    }

    val weather: MomentWeather
        get() = location.weather.current.weather

    internal val timeZone: Float
        get() = location.info?.timeZone ?: 0f

    internal fun update() {
        val info = location.info
        val local = moment.getLocalTime()
        // The calendar is in GMT but takes the local time, so its fields read the location's wall
        // clock.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = local }
        // Calendar.MONTH is 0-based, hence +1. Without info the north's seasons, time zone 0 and
        // latitude and longitude 0 are used.
        day.seasonId = (info?.seasonMap ?: yo.lib.mp.model.location.climate.SeasonMap.NORTH).getSeasonId(calendar.get(Calendar.MONTH) + 1)
        // Takes GMT, not the local time, because sunElevation adds the longitude itself.
        astro.sunElevation = sunElevation(moment.gmt, info?.latitude ?: 0f, info?.longitude ?: 0f)
        onChange.dispatch(MomentModelDelta(all = true, astro = true, weather = false))
    }

    internal fun setLiveTracking(value: Boolean) {
        // Each call starts a new run and makes earlier ticks quit, so at most one chain ticks.
        // false only stops.
        val run = ++tracking
        if (!value) return
        fun tick() {
            if (run != tracking) return
            moment.setGmt(TimeUtils.now())
            // Moves the moment on once a minute.
            Feedback.getThreadController().postDelayed(60000L) { tick() }
        }
        tick()
    }

    fun dispose() {
        // Makes a pending tick quit.
        tracking++
        location.weather.current.onChange.remove(onWeatherChange)
    }

    companion object {
        /** The sun's elevation in degrees: its declination for the day and its hour angle for the longitude. */
        fun sunElevation(gmt: Long, latitude: Float, longitude: Float): Double {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = gmt }
            val day = calendar.get(Calendar.DAY_OF_YEAR)
            // Day 172 gives cos(179.5°) ≈ -1, so the declination is about +23.44°, the June peak.
            val declination = Math.toRadians(-23.44 * cos(Math.toRadians(360.0 / 365 * (day + 10))))
            // At 12:00 GMT and longitude 30 the solar hour is 14, so the hour angle is 30°.
            val solarHours = Math.floorMod(gmt, TimeUtils.DAY_MS) / 3600000.0 + longitude / 15.0
            val hourAngle = Math.toRadians(15 * (solarHours - 12))
            val lat = Math.toRadians(latitude.toDouble())
            // The result is in -90..90.
            return Math.toDegrees(asin(sin(lat) * sin(declination) + cos(lat) * cos(declination) * cos(hourAngle)))
        }
    }
}
