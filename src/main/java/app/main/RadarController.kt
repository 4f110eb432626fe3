/*
 * Shows the main moment's precipitation as one word in a dialog. Rain is checked before snow, and
 * anything else reads as no precipitation.
 */
package app.main

import android.content.Context
import androidx.appcompat.app.AlertDialog
import yo.lib.mp.model.YoModel

/**
 * The precipitation radar of the home location.
 */
class RadarController(private val context: Context) {
    /** Whether the weather tells the precipitation. */
    val isAvailable: Boolean
        get() = YoModel.mainMoment.weather.sky.precipitation.isProvided()

    fun show() {
        val precipitation = YoModel.mainMoment.weather.sky.precipitation
        // A precipitation that reports both rain and snow shows as Rain, the first match.
        val text = when {
            precipitation.isRain() -> "Rain"
            precipitation.isSnow() -> "Snow"
            else -> "No precipitation"
        }
        AlertDialog.Builder(context).setTitle("Radar").setMessage(text).setPositiveButton(android.R.string.ok, null).show()
    }
}
