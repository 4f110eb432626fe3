/*
 * Stand-in for the Firebase Remote Config SDK, which no registry here serves. It keeps the defaults
 * of an XML resource (<defaultsMap> of <entry><key/><value/></entry>). The server is the file
 * remote_config.json in the app's files dir, a JSON object of keys and values: fetch reads it
 * (unless the last fetch is younger than the cache expiration), and activate makes the fetched
 * values the ones that the getters return. A getter falls back to the defaults.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import yo.host.Host
import java.io.File
import java.io.IOException

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, String>()
    private var active = mapOf<String, String>()
    private var fetched: Map<String, String>? = null
    private var lastFetchMs = 0L

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = Host.getInstance().resources.getXml(resourceId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> defaults[checkNotNull(key)] = parser.text.trim()
                }
                XmlPullParser.END_TAG -> tag = null
            }
        }
        return Tasks.forResult(null)
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        val now = System.currentTimeMillis()
        if (lastFetchMs != 0L && now - lastFetchMs < cacheExpirationSeconds * 1000) {
            return Tasks.forResult(null)
        }
        val server = File(Host.getInstance().filesDir, SERVER_FILE)
        if (!server.exists()) {
            return Tasks.forException(IOException("No remote config at $server"))
        }
        val json = try {
            JSONObject(server.readText())
        } catch (e: JSONException) {
            return Tasks.forException(e)
        }
        fetched = json.keys().asSequence().associateWith { json.getString(it) }
        lastFetchMs = now
        return Tasks.forResult(null)
    }

    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    /**
     * Only "true" (in any case) reads as true here. Firebase also accepts 1, t, yes, y and on.
     */
    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    companion object {
        const val SERVER_FILE = "remote_config.json"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
