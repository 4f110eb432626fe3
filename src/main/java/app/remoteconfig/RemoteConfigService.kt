package app.remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import platform.XmlLocator
import rs.lib.mp.task.Task

/**
 * The remote config of the platform: Firebase Remote Config.
 */
class RemoteConfigService {
    /**
     * This only affects download tasks created after it is set.
     */
    private var debug = false

    /** In debug a download always asks the server; otherwise values younger than 12 hours are kept. */
    fun setDebug(value: Boolean) {
        debug = value
    }

    fun createLoadDefaultsTask(locator: XmlLocator): Task = RemoteConfigDefaultsTask(locator.resId)

    /**
     * The interval is in seconds. 43200 s is 12 hours, and 0 sends every download to the server.
     */
    fun createDownloadTask(): Task = RemoteConfigFetchTask(if (debug) 0L else 43200L)

    fun getString(key: String): String = FirebaseRemoteConfig.getInstance().getString(key)

    fun getBoolean(key: String): Boolean = FirebaseRemoteConfig.getInstance().getBoolean(key)

    fun getLong(key: String): Long = FirebaseRemoteConfig.getInstance().getLong(key)
}
