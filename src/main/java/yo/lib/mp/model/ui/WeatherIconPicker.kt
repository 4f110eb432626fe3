package yo.lib.mp.model.ui

/**
 * Picks the icon of a weather; the widget holds one but shows no icon yet.
 */
class WeatherIconPicker
