package yo.host

import android.app.Application
import billing.StoreBilling
import platform.XmlLocator
import rs.lib.mp.task.Task
import ui.ActivityConfig
import yo.app.R
import yo.lib.mp.model.RemoteConfigLoadTask
import yo.lib.mp.model.YoModel

/**
 * The application: the one host that every part of the program reaches through getInstance(). It
 * starts the app model and loads the remote config.
 */
class Host : Application() {
    val activityConfig = ActivityConfig()

    override fun onCreate() {
        super.onCreate()
        instance = this
        YoModel.start(filesDir, StoreBilling, StoreBilling)
        val remoteConfigTask = RemoteConfigLoadTask(XmlLocator(R.xml.remote_config_defaults))
        remoteConfigTask.onFinishCallback = Task.Callback { YoModel.licenseManager.updateUserOrigin() }
        remoteConfigTask.start()
    }

    companion object {
        private lateinit var instance: Host

        @JvmStatic
        fun getInstance(): Host = instance
    }
}
