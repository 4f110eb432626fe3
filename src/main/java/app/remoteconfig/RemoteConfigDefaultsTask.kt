/*
 * Sets remote config default values from a resource id on a thread task, logging an error when
 * setting them fails.
 */
package app.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import logging.Logger
import core.Feedback
import rs.lib.mp.task.ThreadTask

class RemoteConfigDefaultsTask(private val defaultsResId: Int) : ThreadTask(Feedback.getTaskController()) {
    override fun doRun() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val task = remoteConfig.setDefaultsAsync(defaultsResId)
        // doRun returns before the defaults are set; the outcome arrives only in this listener.
        task.addOnCompleteListener { onDefaultsComplete(it) }
    }

    private fun onDefaultsComplete(task: Task<Void>) {
        if (!task.isSuccessful) {
            Logger.error(IllegalStateException("Remote config defaults failed"))
        }
    }
}
