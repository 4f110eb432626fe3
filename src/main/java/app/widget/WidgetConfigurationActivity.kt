/*
 * Base activity for widget settings screens. A subclass passes its widget kind. Creation reads the
 * widget id and the new-widget flag from the launch intent and gives them, with the configuration
 * state and kind, to a ConfigController, which it then starts. After that the activity mostly
 * forwards color picks, activity and permission results, stop and destroy to the controller, and
 * several of these callbacks check isReady() first.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.View
import t1.ColorPickerListener
import ui.BaseActivity
import logging.Logger
import yo.app.R
import yo.host.Host
import yo.widget.ConfigController

abstract class WidgetConfigurationActivity(private val widgetKind: Int) : BaseActivity(
    Host.getInstance().thread
), ColorPickerListener {
    private lateinit var configController: ConfigController
    /**
     * The default state is passed on unless setConfigurationState runs before doCreate; later
     * calls do not reach the controller.
     */
    private var configurationState: ConfigurationState = ConfigurationState()

    fun setConfigurationState(state: ConfigurationState) {
        this.configurationState = state
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        if (Logger.isEnabled) {
            Logger.log("WidgetConfigurationActivity.onCreate()")
        }
        // A missing extra yields INVALID_APPWIDGET_ID, which is 0, so the check below closes the
        // screen both for a missing id and for an explicit 0.
        val widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (widgetId == 0) {
            // On this path configController is never initialized and no layout is set.
            finish()
            return
        }
        setContentView(R.layout.widget_configuration_layout)
        applyIntent(intent)
        configController = ConfigController(this)
        // The flag defaults to true when the extra is absent.
        val isNewWidget = getIntent().getBooleanExtra("extra_new_widget", true)
        configController.setNewWidget(isNewWidget)
        configController.setAppWidgetId(widgetId)
        configController.setConfigurationState(configurationState)
        configController.setWidgetKind(widgetKind)
        configController.start()
    }

    override fun onDialogDismissed(id: Int) {
    }

    override fun onColorPicked(id: Int, color: Int) {
        configController.onValueChanged(id, color)
    }

    override fun doDestroy() {
        if (Logger.isEnabled) {
            Logger.log("WidgetConfigurationActivity.onDestroy()")
        }
        if (isReady()) configController.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log("onActivityResult, requestCode=$requestCode")
        // When not ready, the superclass call is skipped as well.
        if (!isReady()) return
        configController.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(parent, name, context, attrs)
    }

    /**
     * Only the stored intent is replaced; the controller keeps the id and flags it received at
     * creation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        applyIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (isReady()) configController.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        if (isReady()) configController.onStop()
        super.onStop()
    }

    /**
     * Setting the intent makes later getIntent calls return this one.
     */
    private fun applyIntent(intent: Intent) {
        setIntent(intent)
        Logger.log("WidgetConfigurationActivity.onNewIntent()")
    }

    companion object
}
