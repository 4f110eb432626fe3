package yo.widget

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import app.widget.UpdateTimeWidget
import app.widget.WidgetModel
import app.widget.WidgetOptions
import app.widget.WidgetPresenter
import yo.app.R
import yo.host.Host

/**
 * One placed widget: its model, its presenters, and the RemoteViews it sends to the home screen.
 */
class WidgetController(val info: WidgetInfo) {
    val model = WidgetModel(info)
    /** The widget's size bounds, as the home screen reports them. */
    var options = WidgetOptions(AppWidgetManager.getInstance(Host.getInstance()).getAppWidgetOptions(info.id))
    private val presenters: List<WidgetPresenter> = listOf(UpdateTimeWidget(this))

    fun start() {
        presenters.forEach { it.activate() }
        updateRemoteViews()
    }

    fun updateRemoteViews() {
        val host = Host.getInstance()
        // Each update builds the whole view, since updateAppWidget replaces everything the widget
        // showed.
        val views = RemoteViews(host.packageName, R.layout.widget_layout)
        views.setInt(R.id.widget_root, "setBackgroundColor", info.backgroundColor)
        // Shows an empty name until the location's info is known.
        views.setTextViewText(R.id.location_name, model.location.info?.name ?: "")
        presenters.forEach { it.refresh(views) }
        AppWidgetManager.getInstance(host).updateAppWidget(info.id, views)
    }

    fun dispose() {
        // Presenters are stopped before the model they read is disposed.
        presenters.forEach { it.deactivate() }
        model.dispose()
    }
}
