/*
 * Shows how long ago the weather was updated in a widget's update_time text and keeps that text
 * current. Each refresh writes the text and arms a timer to fire just after the weather age passes
 * its next full minute. Each tick asks the host to rebuild the remote views and arms the timer
 * again. Activation attaches the tick listener, and deactivation detaches it and stops the timer.
 */
package app.widget

import android.widget.RemoteViews
import rs.lib.mp.event.Event
import rs.lib.mp.event.createListener
import app.timer.VisitTimer
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetController

class UpdateTimeWidget(host: WidgetController) : WidgetPresenter(host) {
    private val eventListener = createListener { _: Event ->
        host.updateRemoteViews()
        scheduleNextUpdate()
    }
    private val timer = VisitTimer(1000L)

    private fun setUpdateTime(views: RemoteViews?) {
        if (views == null) return
        val moment = host.model.moment
        val updateTimeMs = moment.weather.updateTime.value
        val text = WeatherUtil.formatUpdateTimeWhen(updateTimeMs)
        views.setTextViewText(R.id.update_time, text)
    }

    override fun onActivate() {
        timer.onTick.add(eventListener)
        // The timer stays stopped until onRefresh arms it through scheduleNextUpdate.
        timer.stop()
    }

    override fun onDeactivate() {
        timer.onTick.remove(eventListener)
        timer.stop()
    }

    override fun onRefresh(views: RemoteViews?) {
        setUpdateTime(views)
        scheduleNextUpdate()
    }

    private fun scheduleNextUpdate() {
        val moment = host.model.moment
        timer.stop()
        val ageSec = WeatherUtil.getWeatherAgeSec(moment.weather)
        // An age of -1 leaves the timer stopped, so the text stops updating until the next
        // refresh.
        if (ageSec == -1L) return
        // Fire one second after the weather age reaches the next full minute
        val minuteSec = 60L
        val partialMinuteSec = ageSec % minuteSec
        // For an age of 125 s: 125 % 60 = 5, so the delay is 60 - 5 + 1 = 56 s, firing at an age
        // of 181 s.
        val nextTimerSec = minuteSec - partialMinuteSec + 1L
        timer.setDelay(nextTimerSec * 1000)
        timer.start()
    }
}
