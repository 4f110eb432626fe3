package yo.lib.mp.model.weather

import core.Feedback
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import server.WeatherServer
import kotlinx.serialization.json.JsonObject

/**
 * Loads the weather of a city from the weather server now, and again each time it expires.
 */
class WeatherAutoUpdater(private val record: WeatherRecord) {
    private var connectionDetectionSupported = false
    private var generation = 0

    /** Whether the device can tell when it is offline; then no load is tried while it is. */
    fun setConnectionDetectionSupported(value: Boolean) {
        connectionDetectionSupported = value
    }

    fun update() {
        // Without a city nothing is loaded and no reload is scheduled.
        val id = record.locationId ?: return
        // Each call starts a new run, so a reload that an earlier call scheduled does nothing.
        val run = ++generation
        // Without connection detection a load is always tried.
        if (!connectionDetectionSupported || WeatherServer.isReachable()) {
            // A null result leaves the record as it was, with no onChange. A reply that is not a
            // JSON object throws ClassCastException.
            WeatherServer.load(id, record.requestType)?.let { record.read(JsonUtil.parse(it) as JsonObject) }
        }
        // The next reload is scheduled even when this load failed or was skipped while offline.
        Feedback.getThreadController().postDelayed(record.expirationMs) {
            if (run == generation) update()
        }
    }

    fun stop() {
        // Makes the pending reload do nothing. A later update starts a new run.
        generation++
    }
}

/**
 * One kind of weather of a city ("current" or "forecast"), kept up to date by its auto-updater.
 */
open class WeatherRecord(val requestType: String, val expirationMs: Long) {
    val onChange = Signal()
    var locationId: String? = null
        private set
    val autoUpdater = WeatherAutoUpdater(this)

    /**
     * Loads again even when the id is the same.
     */
    fun select(id: String?) {
        locationId = id
        autoUpdater.update()
    }

    /**
     * Subclasses fill their data first and call this last, so listeners see the new data.
     */
    open fun read(json: JsonObject) {
        onChange.dispatch()
    }
}

/**
 * Expires after 1,200,000 ms, that is 20 minutes.
 */
class CurrentWeather : WeatherRecord("current", 20 * 60000L) {
    val weather = MomentWeather()
    /** The weather stays on show after it expires, for as long as it is still safe to show. */
    var presentationSafeExpirationAge = false

    override fun read(json: JsonObject) {
        weather.reflectJson(json)
        super.read(json)
    }
}

/**
 * Expires after 10,800,000 ms, that is 3 hours.
 */
class ForecastWeather : WeatherRecord("forecast", 3 * 3600000L) {
    /** The weather of the coming intervals, each with its start as updateTime. */
    val intervals = mutableListOf<MomentWeather>()

    override fun read(json: JsonObject) {
        // Cleared first, so a reply without "intervals" leaves no intervals.
        intervals.clear()
        (json["intervals"] as? kotlinx.serialization.json.JsonArray)?.forEach {
            // Every interval must be a JSON object, or the cast throws.
            intervals.add(MomentWeather().apply { reflectJson(it as JsonObject) })
        }
        super.read(json)
    }
}

class LocationWeather {
    val current = CurrentWeather()
    val forecast = ForecastWeather()

    fun select(id: String?) {
        current.select(id)
        forecast.select(id)
    }

    fun dispose() {
        // Stopped records load again when selected again.
        current.autoUpdater.stop()
        forecast.autoUpdater.stop()
    }
}
