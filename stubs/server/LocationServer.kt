/*
 * Stand-in for the location server, which can't be had here. It answers from cities.json beside
 * it: its cities, a city's info by id, and the home that the server finds for the device (which the real one
 * finds by the device's address): here the first city in the device's time zone, else the first.
 */
package server

import org.json.JSONObject
import time.TimeUtils

object LocationServer {
    private val cities by lazy { JSONObject(LocationServer::class.java.getResource("cities.json")!!.readText()) }

    /** The ids of the cities the server knows. */
    fun findCityIds(): List<String> = cities.keys().asSequence().toList()

    /** The city's info as JSON; null for an unknown id. */
    fun findInfo(id: String): String? = cities.optJSONObject(id)?.toString()

    fun findHomeId(): String {
        val ids = findCityIds()
        return ids.firstOrNull { cities.getJSONObject(it).getDouble("timeZone").toFloat() == TimeUtils.timezoneOffset() } ?: ids.first()
    }
}
