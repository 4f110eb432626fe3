package yo.widget

import app.widget.WidgetConfigurationActivity

/** The configuration screen of the weather widget, started by the home screen when it is placed. */
class WeatherWidgetConfigurationActivity : WidgetConfigurationActivity(WeatherWidgetProvider.KIND)
