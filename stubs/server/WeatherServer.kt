/*
 * Stand-in for the weather server, which can't be had here. It answers from weather.json beside
 * it, in the server's JSON form: "current" is the city's weather observed now; "forecast" is that
 * weather for each of the next six hours.
 */
package server

import android.content.Context
import android.net.ConnectivityManager
import org.json.JSONArray
import org.json.JSONObject
import time.TimeUtils
import yo.host.Host

object WeatherServer {
    private val weather by lazy { JSONObject(WeatherServer::class.java.getResource("weather.json")!!.readText()) }

    @Suppress("DEPRECATION")
    fun isReachable(): Boolean =
        (Host.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** The weather JSON of a city; null for a city the server has no weather for. */
    fun load(cityId: String, requestType: String): String? {
        val observed = weather.optJSONObject(cityId) ?: return null
        val now = TimeUtils.now()
        if (requestType == "current") {
            return stamp(observed, now).toString()
        }
        val intervals = JSONArray()
        for (hour in 1..6) {
            intervals.put(stamp(observed, now + hour * 3600000L))
        }
        return JSONObject().put("intervals", intervals).toString()
    }

    private fun stamp(observed: JSONObject, time: Long): JSONObject =
        JSONObject(observed.toString()).put("updateTime", JSONObject().put("value", TimeUtils.format(time)))
}
