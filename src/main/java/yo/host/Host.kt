package yo.host

import android.app.Application
import ui.ActivityConfig

/**
 * The application: the one host that every part of the program reaches through getInstance().
 */
class Host : Application() {
    val activityConfig = ActivityConfig()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: Host

        @JvmStatic
        fun getInstance(): Host = instance
    }
}
