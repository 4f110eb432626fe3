/*
 * Fetches remote config with a given cache expiry and finishes the task when the fetch completes:
 * success activates the fetched values and calls done, failure logs and ends with an error.
 */
package app.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.debug.Log
import logging.Logger
import rs.lib.mp.RsError
import rs.lib.mp.task.Task as BaseTask

class RemoteConfigFetchTask(private val cacheExpirationSeconds: Long) : BaseTask() {
    override fun doStart() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        try {
            val task = remoteConfig.fetch(cacheExpirationSeconds)
            task.addOnCompleteListener { onFetchComplete(it) }
        } catch (e: NoSuchMethodError) {
            Logger.error(e)
            errorFinish(RsError("error", "Error"))
        }
    }

    private fun onFetchComplete(task: Task<Void>) {
        if (!task.isSuccessful) {
            Log.log("Remote config download failed")
            errorFinish(RsError("error", "Error"))
        } else {
            FirebaseRemoteConfig.getInstance().activate()
            done()
        }
    }
}
