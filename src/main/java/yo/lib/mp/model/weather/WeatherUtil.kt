package yo.lib.mp.model.weather

import time.TimeUtils

object WeatherUtil {
    /** Seconds since the weather was updated, -1 when that is not known. */
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val updateTime = weather.updateTime.value
        if (TimeUtils.isUnset(updateTime)) return -1
        // Whole seconds, rounded down: 90,500 ms gives 90.
        return (TimeUtils.now() - updateTime) / 1000
    }

    /** "Updated just now", "… 5 min ago", "… 2 h ago"; empty when the time is not known. */
    fun formatUpdateTimeWhen(updateTime: Long): String {
        if (TimeUtils.isUnset(updateTime)) return ""
        // A time in the future gives minutes below 1, so "just now".
        val minutes = (TimeUtils.now() - updateTime) / 60000
        return when {
            minutes < 1 -> "Updated just now"
            minutes < 60 -> "Updated $minutes min ago"
            else -> "Updated ${minutes / 60} h ago"
        }
    }
}
