/*
 * Models a local, time-limited discount made of a product id and an expiration time. It is active
 * only while the expiration is set and still in the future, and its percent is looked up from the
 * id. The state is persisted under a "localDiscount" object.
 */
package yo.lib.mp.model

import time.TimeUtils

import kotlinx.serialization.json.JsonElement

import core.Feedback

import rs.lib.mp.json.JsonUtil

class LocalDiscount {
    var expirationGmt = 0L
    /**
     * Unset until initWithDurationDays or readJson assigns it; reading it earlier, including
     * through valuePercent, throws UninitializedPropertyAccessException.
     */
    lateinit  var yearDiscountId: String

    val isActive: Boolean
        get() = !TimeUtils.isUnset(expirationGmt) && expirationGmt > TimeUtils.now()

    val valuePercent: Int
        get() {
            val result = findDiscountPercent(yearDiscountId)
            if (result != 0) {
                return result
            }
            throw IllegalStateException("Unexpected id=" + yearDiscountId)
        }

    fun initWithDurationDays(days: Long) {
        val timeZoneOffset: Float = TimeUtils.timezoneOffset()
        // 86400000 ms is one day
        val tomorrowMs = TimeUtils.startOfDay(TimeUtils.currentDate()) + (days + 1) * 86400000L
        expirationGmt = TimeUtils.localToGmt(tomorrowMs, timeZoneOffset)
        yearDiscountId = "yearly_40_off"
    }

    fun readJson(element: JsonElement?){
        val discountObj = JsonUtil.findObject(element, "localDiscount") ?: return
        // A stored object without "id" throws here, while a missing object leaves both fields
        // unchanged.
        yearDiscountId = checkNotNull(JsonUtil.findString(discountObj, "id"))
        expirationGmt = TimeUtils.parseGmt(JsonUtil.findString(discountObj, "expirationGmt"))
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Feedback.instance().assertThread()
        // Nothing is written while no expiration is set.
        if (TimeUtils.isUnset(expirationGmt)) return

        val o1 = JsonUtil.ensureMap(parent, "localDiscount")
        JsonUtil.put(o1, "id", yearDiscountId)
        JsonUtil.put(o1, "expirationGmt", TimeUtils.formatGmt(expirationGmt))
    }

    companion object {
        /**
         * Discount percent of a known product id, 0 if the id is unknown.
         */
         fun findDiscountPercent(id: String?): Int {
            // Only "yearly_40_off" is known and gives 40; valuePercent throws for any other id.
            when (id) {
                "yearly_40_off" -> return 40
            }
            return 0
        }

        fun isDiscountKnown(id: String?): Boolean {
            return findDiscountPercent(id) != 0
        }
    }
}
