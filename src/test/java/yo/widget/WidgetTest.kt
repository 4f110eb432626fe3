/*
 * Robolectric tests of the weather widget. ShadowAppWidgetManager places widgets; an
 * ACTION_APPWIDGET_UPDATE broadcast to WeatherWidgetProvider renders them; text reads views from
 * what was rendered for a widget id. A saved WidgetInfo ties a widget id to a location id and a
 * background colour, and the configuration activity is what writes it. Host.widgetControllers
 * holds a controller per rendered widget. ageWeather backdates that controller's weather update
 * time, and advancing the looper clock then exposes the minute-based label.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rs.lib.mp.json.JsonUtil
import time.TimeUtils
import yo.app.R
import yo.host.Host
import yo.lib.mp.model.YoModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this manager keeps the placed widgets and the views each one currently shows.
     */
    private val manager = AppWidgetManager.getInstance(context)

    /** A widget placed on the home screen, not configured yet. */
    private fun place(): Int = shadowOf(manager).createWidget(WeatherWidgetProvider::class.java, R.layout.widget_layout)

    /** The system's periodic update of the widget. */
    private fun update(id: Int) {
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, WeatherWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // Runs the provider's handling of the broadcast, and any work it posts, before the caller
        // reads the views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads from the views last rendered for that widget id; a widget that was never updated shows
     * its layout's initial text.
     */
    private fun text(id: Int, viewId: Int) = shadowOf(manager).getViewFor(id).requireViewById<TextView>(viewId).text.toString()

    private fun configure(id: Int, newWidget: Boolean = true): ActivityController<WeatherWidgetConfigurationActivity> {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, WeatherWidgetConfigurationActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra("extra_new_widget", newWidget)
        return Robolectric.buildActivity(WeatherWidgetConfigurationActivity::class.java, intent).setup()
    }

    private fun pick(activity: Activity, locationId: String) {
        val group = activity.requireViewById<RadioGroup>(R.id.locations)
        // Each radio button carries its location id as its tag.
        group.findViewWithTag<RadioButton>(locationId).performClick()
    }

    private fun ageWeather(id: Int, minutes: Int) {
        // The widget must already have been updated, or no controller exists for the id and !!
        // throws.
        val weather = Host.getInstance().widgetControllers[id]!!.model.moment.weather
        // For minutes = 5 the time is now minus 300000 ms; reflectJson overwrites the update time
        // in place.
        val time = TimeUtils.format(TimeUtils.now() - minutes * 60000L)
        weather.updateTime.reflectJson(JsonUtil.parse("""{"value": "$time"}""").jsonObject)
    }

    @Test
    fun theUpdatedWidgetShowsWhenItsWeatherWasUpdatedAndFollowsTheMinutes() {
        val id = place()
        // Without a saved WidgetInfo the widget counts as unconfigured; the leaving test expects
        // such a widget's update-time view to stay empty.
        WidgetInfo(id, "gn:524901", Color.BLACK).save()
        update(id)
        assertEquals("Moscow", text(id, R.id.location_name))
        assertEquals("Updated just now", text(id, R.id.update_time))

        ageWeather(id, 5)
        // Advancing the main looper's clock by 61 seconds runs work scheduled within the next
        // minute. The label is then recomputed from the backdated time and should read 5 min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("Updated 5 min ago", text(id, R.id.update_time))
    }

    @Test
    fun theConfigurationOfANewWidgetPlacesItForTheChosenLocationAndColour() {
        // Selecting this location first means the screen opens with it as the current location.
        YoModel.locationManager.selectedId = "gn:703448"
        val id = place()
        val controller = configure(id)
        val activity = controller.get()
        pick(activity, "gn:703448")
        // The colour is passed in through the picker's callback, skipping the dialog itself.
        activity.onColorPicked(ConfigController.BACKGROUND_COLOR_DIALOG, Color.RED)
        activity.requireViewById<View>(R.id.ok).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // An app widget configuration activity has to return RESULT_OK together with the widget's
        // id for the widget to be kept.
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals("Kyiv", text(id, R.id.location_name))
        assertEquals("Updated just now", text(id, R.id.update_time))
        assertEquals(Color.RED, (shadowOf(manager).getViewFor(id).background as ColorDrawable).color)
        // Tearing the activity down keeps it from living on into later tests.
        controller.pause().stop().destroy()
    }

    @Test
    fun theConfigurationStartedWithoutAWidgetIdCloses() {
        // The intent carries no EXTRA_APPWIDGET_ID, so there is no widget to configure.
        val intent = Intent(context, WeatherWidgetConfigurationActivity::class.java)
        val controller = Robolectric.buildActivity(WeatherWidgetConfigurationActivity::class.java, intent).setup()
        assertTrue(controller.get().isFinishing)
        // A permission result arriving after finishing must not throw; 0 is PERMISSION_GRANTED.
        controller.get().onRequestPermissionsResult(1, arrayOf("android.permission.ACCESS_FINE_LOCATION"), intArrayOf(0))
        controller.pause().stop().destroy()
    }

    @Test
    fun leavingTheConfigurationOfANewWidgetDoesNotPlaceIt() {
        val id = place()
        val controller = configure(id)
        // Finishing without OK is how the user leaves the screen.
        controller.get().finish()
        controller.pause().stop().destroy()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
        assertNull(WidgetInfo.load(id))
        // The widget was never rendered with weather, so its update-time text stays empty.
        assertEquals("", text(id, R.id.update_time))
    }

    @Test
    fun editingAWidgetStartsFromItsChoiceAndKeepsItAcrossARestart() {
        val id = place()
        WidgetInfo(id, "gn:2147714", Color.BLUE).save()
        val controller = configure(id, newWidget = false)
        val group = controller.get().requireViewById<RadioGroup>(R.id.locations)
        // Editing preselects the radio button whose tag is the saved location id.
        assertEquals("gn:2147714", group.requireViewById<View>(group.checkedRadioButtonId).tag)
        assertEquals(Color.BLUE, (controller.get().requireViewById<View>(R.id.background_color).background as ColorDrawable).color)
        controller.get().requireViewById<View>(R.id.ok).performClick()
        controller.pause().stop().destroy()

        // A new process has no controllers; the widget's saved choice brings its location back.
        Host.getInstance().widgetControllers.values.forEach { it.dispose() }
        Host.getInstance().widgetControllers.clear()
        update(id)
        assertEquals("Sydney", text(id, R.id.location_name))
    }

    @Test
    fun aDeletedWidgetIsForgottenAndNoLongerRendered() {
        val id = place()
        WidgetInfo(id, "gn:524901", Color.BLACK).save()
        update(id)
        ageWeather(id, 5)
        // onDeleted is called directly, as the system would call it when the widget is removed.
        shadowOf(manager).getAppWidgetProviderFor(id).onDeleted(context, intArrayOf(id))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // The label still reads "just now" after the time is backdated and a minute passes, so the
        // deleted widget was not re-rendered.
        assertEquals("Updated just now", text(id, R.id.update_time))
        assertNull(WidgetInfo.load(id))
        assertNull(Host.getInstance().widgetControllers[id])
    }
}
