package yo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import app.widget.WidgetOptions
import yo.host.Host

/**
 * The home-screen weather widget: a WidgetController for each placed widget that has been
 * configured.
 */
class WeatherWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { update(it) }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        // Options for a widget with no controller in this process, for example one not configured
        // yet, are ignored.
        val controller = Host.getInstance().widgetControllers[appWidgetId] ?: return
        controller.options = WidgetOptions(newOptions)
        controller.updateRemoteViews()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach {
            // Both the controller and the saved choice go, so a deleted id leaves nothing behind.
            Host.getInstance().widgetControllers.remove(it)?.dispose()
            WidgetInfo.remove(it)
        }
    }

    companion object {
        /** The one kind of widget. */
        const val KIND = 1

        /**
         * Renders the widget, starting its controller on its saved info; a widget that is not
         * configured yet is left to its configuration.
         */
        fun update(appWidgetId: Int) {
            val controllers = Host.getInstance().widgetControllers
            val info = WidgetInfo.load(appWidgetId) ?: return
            val controller = controllers[appWidgetId]
            // With the same location the controller is kept and only the colour changes. A new
            // location needs a new controller, because WidgetModel is built from the info.
            if (controller != null && controller.info.locationId == info.locationId) {
                controller.info.backgroundColor = info.backgroundColor
                controller.updateRemoteViews()
                return
            }
            // The old controller is disposed before it is replaced, so its presenters stop.
            controller?.dispose()
            controllers[appWidgetId] = WidgetController(info).also { it.start() }
        }
    }
}
