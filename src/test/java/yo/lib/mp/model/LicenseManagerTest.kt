/*
 * Checks the licence states kept by the model: free versus unlimited through the store
 * subscription flag, the trial window and whether it survives a restart, the notable-date unlock
 * of native landscapes, and sale mode driven by a local discount. The subscription flag is global,
 * so it is turned off after every test.
 */
package yo.lib.mp.model

import billing.StoreBilling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import time.TimeUtils
import yo.lib.mp.model.location.LocationInfoCollection
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    @After
    fun unpaid() {
        StoreBilling.setUnlimitedSubscribed(false)
    }

    @Test
    fun aFreeUserIsUnlimitedOnlyWhenSubscribed() {
        val license = YoModel.licenseManager
        assertTrue(license.isFree)
        StoreBilling.setUnlimitedSubscribed(true)
        assertTrue(license.isUnlimited)
        StoreBilling.setUnlimitedSubscribed(false)
        assertTrue(license.isFree)
    }

    @Test
    fun theTrialCountsSevenDaysFromItsStartAndSurvivesARestart() {
        val license = YoModel.licenseManager
        assertFalse(license.isTrial)
        // resetTrialStart begins the trial now. The trial still holds after onCreate rebuilds the
        // model, so the start time is stored.
        license.resetTrialStart()
        assertTrue(license.isTrial)
        RuntimeEnvironment.getApplication().onCreate()
        assertTrue(YoModel.licenseManager.isTrial)

        // A start 7 days and one second ago is still a trial, 8 days and one second ago is not,
        // and a start one day in the future is refused as well.
        YoModel.licenseManager.trialStartGmt = TimeUtils.now() - 7 * TimeUtils.DAY_MS - 1000
        assertTrue(YoModel.licenseManager.isTrial)
        YoModel.licenseManager.trialStartGmt = TimeUtils.now() - 8 * TimeUtils.DAY_MS - 1000
        assertFalse(YoModel.licenseManager.isTrial)
        YoModel.licenseManager.trialStartGmt = TimeUtils.now() + TimeUtils.DAY_MS + 1000
        assertFalse(YoModel.licenseManager.isTrial)
        YoModel.licenseManager.discardTrial()
        assertFalse(YoModel.licenseManager.isTrial)
    }

    @Test
    fun allNativeLandscapesAreFreeOnTheHomesNotableDate() {
        assertFalse(YoModel.licenseManager.allNativeLandscapesAllowed())
        val home = LocationInfoCollection[YoModel.locationManager.resolveHomeId()]
        // Marks today's day of year, counted in the home's own time zone, under key 4. The entry
        // is cleared afterwards because the home info lives in the shared collection.
        home.notableDates[4] = setOf(TimeUtils.dayOfYear(home.timeZone))
        assertTrue(YoModel.licenseManager.allNativeLandscapesAllowed())
        home.notableDates.clear()
    }

    @Test
    fun saleModeFollowsTheLocalDiscountUntilItExpires() {
        val license = YoModel.licenseManager
        assertFalse(license.isSaleMode)
        assertNull(license.discountSaleFeatureId)

        // A two-day local discount turns sale mode on at 40 percent with the matching yearly id.
        // The feature id uses the 1-based month, so Calendar month index 2 gives "/3".
        license.localDiscount.initWithDurationDays(2)
        assertTrue(license.isSaleMode)
        assertEquals(40, license.discountPercent)
        assertEquals("yearly_40_off", license.yearDiscountId)
        val now = Calendar.getInstance()
        assertEquals("discountSale_${now.get(Calendar.YEAR)}/${now.get(Calendar.MONTH) + 1}", license.discountSaleFeatureId)
        // It lasts to the local midnight after the given days.
        assertTrue(license.localDiscount.expirationGmt - TimeUtils.now() in 2 * TimeUtils.DAY_MS..3 * TimeUtils.DAY_MS)

        // An expiry one millisecond in the past ends the sale at once, and the percent drops back
        // to 0.
        license.localDiscount.expirationGmt = TimeUtils.now() - 1
        assertFalse(license.isSaleMode)
        assertEquals(0, license.discountPercent)
    }
}
