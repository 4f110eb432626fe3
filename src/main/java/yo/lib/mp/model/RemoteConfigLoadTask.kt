/*
 * Loads remote-config defaults through an XML locator and, when remote config reports that a
 * download is needed, appends the download wrapped in a TimeoutTask. Both are added as successive
 * child tasks, defaults first.
 */
package yo.lib.mp.model

import platform.XmlLocator

import app.debug.DebugFlags
import app.debug.Log

import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask

class RemoteConfigLoadTask(private val defaultsXmlLocator: XmlLocator) : CompositeTask() {
    override fun doInit() {
        val service = YoModel.remoteConfig.service
        service.setDebug(DebugFlags.isDebug)
        add(service.createLoadDefaultsTask(defaultsXmlLocator), true, "successive")
        if (!YoModel.remoteConfig.isDownloadRequired()) return
        val remoteTask = YoModel.remoteConfig.createDownloadTask()
        // Only a download before any successful one gets the 3000 timeout; later ones pass 0, and
        // the timeout warning callback is attached only in the nonzero case.
        val timeout = if (YoModel.remoteConfig.wasDownloaded) 0L else 3000L
        val timeoutTask = TimeoutTask(timeout, remoteTask)
        if (timeout != 0L) {
            timeoutTask.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    if (timeoutTask.isTimeout) {
                        Log.warn("RemoteConfigDownloadTask timeout")
                    }
                }
            }
        }
        add(timeoutTask, true, "successive")
    }
}
