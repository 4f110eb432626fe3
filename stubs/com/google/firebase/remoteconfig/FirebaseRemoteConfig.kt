/*
 * Stand-in for the Firebase Remote Config SDK, which no registry here serves. The server is the
 * file remote_config.json in the app's files dir, a JSON object of keys and values: fetch reads
 * it, and activate makes the fetched values the ones that the getters return.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import yo.host.Host
import java.io.File
import java.io.IOException

class FirebaseRemoteConfig private constructor() {
    private var active = mapOf<String, String>()
    private var fetched: Map<String, String>? = null

    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        val server = File(Host.getInstance().filesDir, SERVER_FILE)
        if (!server.exists()) {
            return Tasks.forException(IOException("No remote config at $server"))
        }
        val json = JSONObject(server.readText())
        fetched = json.keys().asSequence().associateWith { json.getString(it) }
        return Tasks.forResult(null)
    }

    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun getBoolean(key: String): Boolean = active[key].toBoolean()

    companion object {
        const val SERVER_FILE = "remote_config.json"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
