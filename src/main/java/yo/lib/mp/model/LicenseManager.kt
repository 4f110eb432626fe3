/*
 * Holds the license state: whether the app is unlimited, the trial window, the discount and sale
 * flags, and an estimate of the user's country. updateUnlimited derives isUnlimited from the
 * edition or from the billing model, so billingModel must be assigned before start, which
 * subscribes to subscription changes and computes the first value. Discount values come from the
 * active LocalDiscount when there is one, and otherwise from remote config. readJson and writeJson
 * persist the local discount and the trial start.
 */
package yo.lib.mp.model

import time.TimeUtils

import kotlinx.serialization.json.JsonElement

import app.debug.DebugFlags
import core.Feedback

import i18n.Strings

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

import yo.lib.mp.model.location.LocationInfoCollection

class LicenseManager {
    @JvmField
    var onChange: Signal = Signal()
    val localDiscount = LocalDiscount()
    @JvmField
    var billingModel: IBillingModel? = null

    var isRussiaAccountEstimation: Boolean = false

    var isBelarusAccountEstimation: Boolean = false
    var isUnlimited: Boolean = false

    var wasUserOriginDetected = false

    /**
     * GMT of trial start, -1 when the trial was discarded.
     */
    var trialStartGmt = 0L

    /**
     * Age of the trial in days as given by TimeUtils.daysBetween, or -1 when no start time is set,
     * which isTrial reads as no trial.
     */
    private fun findTrialAgeDays(): Long {
        return if (TimeUtils.isUnset(trialStartGmt)) {
            -1
        } else {
            TimeUtils.daysBetween(TimeUtils.now(), trialStartGmt)
        }
    }

    fun allNativeLandscapesAllowed(): Boolean {
        val home = LocationInfoCollection[YoModel.locationManager.resolveHomeId()]
        // Applies the home location's notable-date test to today's day of year in the home time
        // zone.
        return home.isNotableDate(TimeUtils.dayOfYear(home.timeZone), 4)
    }

    fun change() {
        onChange.dispatch()
    }

    fun discardTrial() {
        trialStartGmt = -1
    }

    fun getCanUnlockForPeople(): Boolean {
        // True only when the user is estimated to be Russian or Belarusian, the build is not a
        // debug build, remote config allows it, and the store is none of the excluded ones.
        return (isRussiaAccountEstimation || isBelarusAccountEstimation)
                && !DebugFlags.isDebug
                && YoModel.remoteConfig.getCanUnlockForRu()
                && YoModel.store !== Store.HUAWEI
                && !YoModel.isRustore
                && YoModel.store !== Store.APPBAZAR
    }

    val discountPercent: Int
        get() {
            val localDiscount = YoModel.licenseManager.localDiscount
            // An active local discount wins over the remote-config percent.
            if (localDiscount.isActive) {
                return localDiscount.valuePercent
            }
            return YoModel.remoteConfig.discountPercent
        }

    val discountSaleFeatureId: String?
        get() {
            if (!isSaleMode) return null
            val time = TimeUtils.currentDate()
            // Returns null outside sale mode; otherwise the id changes each month, appending the
            // current year and month to a fixed prefix.
            return ("discountSale_" + TimeUtils.year(time) + "/"
                    + TimeUtils.month(time))
        }

    val isFree: Boolean
        get() = !isUnlimited

    /**
     * Equivalent of [isUnlimited].
     */
    val isNoAdsPurchased: Boolean
        get() = isUnlimited

    /**
     * Short-circuits in order, so the billing controller is consulted only when some discount
     * percent is positive.
     */
    val isSaleMode: Boolean
        get() = (discountPercent > 0
                && YoModel.requireBillingController().isDiscountStillGranted
                && !getCanUnlockForPeople()
                && YoModel.isSaleAvailable())

    /**
     * Equals true if currently purchases are available through subscribe action.
     */
    val isSubscriptionPowered: Boolean
        get() = (YoModel.edition === Edition.FREE
                && (YoModel.store === Store.PLAY_STORE || YoModel.store === Store.BETA || YoModel.store === Store.HUAWEI
                || YoModel.isRustore || YoModel.store === Store.APPBAZAR))

    /**
     * @return true if we are still in the trial period.
     */
    val isTrial: Boolean
        get() {
            val diff = findTrialAgeDays()
            // Worked case: with TRIAL_DAYS at 7, a diff of 7 gives 0 and still counts as trial,
            // while 8 gives -1 and ends it. Diffs 0 through 7 are therefore in trial.
            if (diff < 0) return false
            return TRIAL_DAYS - diff >= 0
        }

    val limitedDaysCount: Int
        get() = -1

    fun readJson(element: JsonElement?) {
        localDiscount.readJson(element)
        trialStartGmt = TimeUtils.parseGmt(JsonUtil.findString(element, "trialStartGmt"))
    }

    fun resetTrialStart() {
        // Unlike discardTrial, this dispatches onChange.
        trialStartGmt = TimeUtils.now()
        onChange.dispatch()
    }

    val yearDiscountId: String?
        get() {
            if (localDiscount.isActive) {
                return localDiscount.yearDiscountId
            }
            return YoModel.remoteConfig.getString("sale_year_sku")
        }

    fun start() {
        // With a null billingModel no listener is added.
        billingModel?.onSubscriptionChange?.add(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                updateUnlimited()
            }
        })
        updateUnlimited()
    }

    fun updateUnlimited() {
        var unlimited = YoModel.edition === Edition.UNLIMITED
        if (!unlimited) {
            // Throws IllegalStateException when the edition is not unlimited and no billing model
            // has been set.
            val billingModel = checkNotNull(billingModel)
            unlimited = billingModel.isUnlimitedSubscribed || billingModel.isUnlockedForPeople
        }

        // onChange fires only on an actual change of the flag.
        if (isUnlimited == unlimited) return
        isUnlimited = unlimited
        onChange.dispatch(null)
    }

    /**
     * Updates [isRussiaAccountEstimation], [isBelarusAccountEstimation] and [wasUserOriginDetected].
     */
    fun updateUserOrigin() {
        // Once remote config has been downloaded, its values take priority over the local guess.
        if (YoModel.remoteConfig.wasDownloaded) {
            isRussiaAccountEstimation = YoModel.remoteConfig.getBoolean("is_russia")
            isBelarusAccountEstimation = YoModel.remoteConfig.getBoolean("is_belarus")
            wasUserOriginDetected = true
            return
        }
        val locationManager = YoModel.locationManager
        // Without geo-location or a fixed home there is no home to judge by, so the flags and
        // wasUserOriginDetected keep their old values.
        if (!locationManager.isGeoLocationEnabled && !locationManager.isFixedHomeDefined()) return
        val homeId = locationManager.resolveHomeId()
        val homeInfo = LocationInfoCollection.getOrNull(homeId)
            ?: throw IllegalStateException("homeInfo is null, homeId=" + homeId)
        val lang = Strings.language(Strings.locale())
        // Language counts only for non-emigrants. For example, language "ru" with a home outside
        // Russia sets the Russia flag unless the home info marks the user as an emigrant.
        isRussiaAccountEstimation = homeInfo.isRussia || (lang == "ru" && !homeInfo.isEmigrant)
        isBelarusAccountEstimation = homeInfo.isBelarus || (lang == "be" && !homeInfo.isEmigrant)
        wasUserOriginDetected = true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        Feedback.instance().assertThread()
        localDiscount.writeJson(map)
        JsonUtil.put(map, "trialStartGmt", TimeUtils.formatGmt(trialStartGmt))
    }

    companion object {
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
        const val TRIAL_DAYS = 7
    }
}
