package yo.lib.mp.model.options

import android.content.Context
import yo.host.Host

/**
 * General settings, kept in the app's preferences.
 */
object GeneralSettings {
    private const val LOCATION_ONBOARDING_SEEN = "location_onboarding_seen"

    private val preferences
        get() = Host.getInstance().getSharedPreferences("general_settings", Context.MODE_PRIVATE)

    fun isLocationOnboardingSeen(): Boolean = preferences.getBoolean(LOCATION_ONBOARDING_SEEN, false)

    fun setLocationOnboardingSeen(value: Boolean) {
        preferences.edit().putBoolean(LOCATION_ONBOARDING_SEEN, value).apply()
    }
}
