package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import app.widget.ConfigurationState
import app.widget.WidgetConfigurationActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/**
 * The widget configuration screen: the choice of location (home or the one the app shows) and of
 * background colour; OK saves the choice, renders the widget and returns RESULT_OK, which places a
 * new widget.
 */
class ConfigController(private val activity: WidgetConfigurationActivity) {
    private var newWidget = true
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /** The kind of widget being configured (WeatherWidgetProvider.KIND, the only one). */
    private var widgetKind = 0
    private var state = ConfigurationState()

    fun setNewWidget(value: Boolean) {
        newWidget = value
    }

    fun setAppWidgetId(id: Int) {
        appWidgetId = id
    }

    fun setConfigurationState(state: ConfigurationState) {
        this.state = state
    }

    fun setWidgetKind(kind: Int) {
        widgetKind = kind
    }

    fun start() {
        // Leaving without OK does not place a new widget.
        activity.setResult(Activity.RESULT_CANCELED, resultIntent())
        val info = WidgetInfo.load(appWidgetId)
        // A new widget keeps the state given by setConfigurationState even when saved info exists.
        // An existing one takes its saved choice, with a null location read as home.
        if (!newWidget && info != null) {
            state.locationId = info.locationId ?: LocationManager.HOME
            state.backgroundColor = info.backgroundColor
        }
        val group = activity.requireViewById<RadioGroup>(R.id.locations)
        // distinct() keeps one button per id when home, the app's location and the current choice
        // coincide; home stays first.
        for (id in listOf(LocationManager.HOME, YoModel.locationManager.selectedId, state.locationId).distinct()) {
            val button = RadioButton(activity)
            button.id = View.generateViewId()
            button.tag = id
            // An id with no known location is shown as the raw id.
            button.text = if (id == LocationManager.HOME) activity.getString(R.string.home) else LocationInfoCollection.getOrNull(id)?.name ?: id
            group.addView(button)
            if (id == state.locationId) group.check(button.id)
        }
        // The listener is set after the loop, so the initial checks do not fire it; the tag maps
        // the checked button back to its location id.
        group.setOnCheckedChangeListener { _, checkedId -> state.locationId = group.requireViewById<View>(checkedId).tag as String }
        activity.requireViewById<View>(R.id.background_color).setBackgroundColor(state.backgroundColor)
        activity.requireViewById<View>(R.id.ok).setOnClickListener { apply() }
    }

    /** A colour picked in the dialog of dialogId. */
    fun onValueChanged(dialogId: Int, value: Int) {
        // Picks from any other dialog are ignored.
        if (dialogId != BACKGROUND_COLOR_DIALOG) return
        state.backgroundColor = value
        activity.requireViewById<View>(R.id.background_color).setBackgroundColor(value)
    }

    private fun apply() {
        // Saving comes first, because update() reads the saved info and does nothing for a widget
        // with none.
        WidgetInfo(appWidgetId, state.locationId, state.backgroundColor).save()
        WeatherWidgetProvider.update(appWidgetId)
        activity.setResult(Activity.RESULT_OK, resultIntent())
        activity.finish()
    }

    /**
     * Both the cancel and the OK result carry the widget id, as the home screen expects of a
     * configuration result.
     */
    private fun resultIntent() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

    // The screen starts no other activity and asks for no permission, and has nothing to keep or
    // release.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    fun onStop() {}

    fun dispose() {}

    companion object {
        const val BACKGROUND_COLOR_DIALOG = 1
    }
}
