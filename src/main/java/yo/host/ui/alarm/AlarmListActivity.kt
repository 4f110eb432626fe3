/*
 * Opens the alarm list screen: start() launches it from any activity, and onCreate only inflates
 * the alarm_list_activity layout, binding no alarm data here.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import yo.app.R

/**
 * The list of the alarm clock's alarms. The program sets none.
 */
class AlarmListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alarm_list_activity)
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AlarmListActivity::class.java))
        }
    }
}
