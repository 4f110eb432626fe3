package yo.host

import android.app.Application
import billing.StoreBilling
import core.Feedback
import platform.XmlLocator
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadDispatcher
import ui.ActivityConfig
import yo.app.R
import yo.lib.mp.model.RemoteConfigLoadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationTracker
import yo.widget.WidgetController

/**
 * The application: the one host that every part of the program reaches through getInstance(). It
 * starts the app model and loads the remote config.
 */
class Host : Application() {
    val activityConfig = ActivityConfig()
    /** The thread of the app model: the main looper's. */
    val thread: ThreadDispatcher
        get() = Feedback.getThreadController()
    /** The controllers of the placed home-screen widgets, by widget id. */
    val widgetControllers = HashMap<Int, WidgetController>()

    override fun onCreate() {
        super.onCreate()
        // Set first, so getInstance() works for anything the model start reaches; calling it
        // before onCreate throws.
        instance = this
        // StoreBilling serves as both the billing model and the billing controller.
        YoModel.start(filesDir, StoreBilling, StoreBilling)
        val remoteConfigTask = RemoteConfigLoadTask(XmlLocator(R.xml.remote_config_defaults))
        // When the load finishes, the license manager updates the user origin.
        remoteConfigTask.onFinishCallback = Task.Callback { YoModel.licenseManager.updateUserOrigin() }
        remoteConfigTask.start()
    }

    fun getModel(): YoModel = YoModel

    fun getLocationManager(): LocationManager = YoModel.locationManager

    /**
     * A new tracker on each call; callers do not share one.
     */
    fun getLocationTracker(): LocationTracker = LocationTracker(YoModel.locationManager)

    companion object {
        private lateinit var instance: Host

        @JvmStatic
        fun getInstance(): Host = instance
    }
}
