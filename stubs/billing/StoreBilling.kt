/*
 * Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid: no
 * subscription, nothing unlocked, while the store still sells the discounted product. Only a
 * test's own call to setUnlimitedSubscribed sets a purchase.
 */
package billing

import rs.lib.mp.event.Signal
import yo.lib.mp.model.BillingController
import yo.lib.mp.model.IBillingModel

object StoreBilling : IBillingModel, BillingController {
    override val onSubscriptionChange = Signal()
    override var isUnlimitedSubscribed = false
        private set
    override val isUnlockedForPeople = false
    override val isDiscountStillGranted = true

    /** Nothing can be bought here: every purchase ends unpaid. */
    override fun purchase(sku: String, onResult: (Boolean) -> Unit) {
        onResult(false)
    }

    fun setUnlimitedSubscribed(value: Boolean) {
        isUnlimitedSubscribed = value
        onSubscriptionChange.dispatch()
    }
}
