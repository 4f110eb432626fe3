package yo.lib.mp.model.options

import android.content.Context
import yo.host.Host

/**
 * General settings, kept in the app's preferences.
 */
object GeneralSettings {
    /**
     * The key names are what the stored values live under; renaming them loses what was saved.
     */
    private const val LOCATION_ONBOARDING_SEEN = "location_onboarding_seen"
    private const val LAST_GOOD_NATIVE_PROVIDER_ID = "last_good_native_provider_id"

    private val preferences
        get() = Host.getInstance().getSharedPreferences("general_settings", Context.MODE_PRIVATE)

    /** The ad provider whose native ad loaded last. */
    var lastGoodNativeProviderId: String?
        get() = preferences.getString(LAST_GOOD_NATIVE_PROVIDER_ID, null)
        set(value) = preferences.edit().putString(LAST_GOOD_NATIVE_PROVIDER_ID, value).apply()

    /** When the user last chose to rate the app, GMT. */
    fun setRateClickedGmt(time: Long) {
        preferences.edit().putLong("rate_clicked_gmt", time).apply()
    }

    fun isLocationOnboardingSeen(): Boolean = preferences.getBoolean(LOCATION_ONBOARDING_SEEN, false)

    fun setLocationOnboardingSeen(value: Boolean) {
        preferences.edit().putBoolean(LOCATION_ONBOARDING_SEEN, value).apply()
    }
}
