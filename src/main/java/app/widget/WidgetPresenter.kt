/*
 * Base for widget parts that draw into RemoteViews. activate and deactivate set the active flag
 * before calling the subclass hook, and refresh passes the views, possibly null, straight to
 * onRefresh.
 */
package app.widget

import android.widget.RemoteViews
import yo.widget.WidgetController

abstract class WidgetPresenter(protected var host: WidgetController) {
    protected var active = false

    protected abstract fun onActivate()

    protected abstract fun onDeactivate()

    protected abstract fun onRefresh(views: RemoteViews?)

    fun activate() {
        active = true
        onActivate()
    }

    fun deactivate() {
        active = false
        onDeactivate()
    }

    fun refresh(views: RemoteViews?) {
        onRefresh(views)
    }
}
