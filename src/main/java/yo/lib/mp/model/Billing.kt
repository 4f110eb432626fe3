package yo.lib.mp.model

import rs.lib.mp.event.Signal

/** The state of the platform's billing. */
interface IBillingModel {
    val onSubscriptionChange: Signal
    val isUnlimitedSubscribed: Boolean
    val isUnlockedForPeople: Boolean
}

/**
 * The store side of billing; YoModel keeps the one given at start.
 */
interface BillingController {
    /** The store still sells the discounted product. */
    val isDiscountStillGranted: Boolean

    /** Buys a product of the store; onResult tells whether it was bought. */
    fun purchase(sku: String, onResult: (Boolean) -> Unit)
}

/** The store the app is distributed through. */
enum class Store { PLAY_STORE, BETA, HUAWEI, APPBAZAR }

enum class Edition { FREE, UNLIMITED }
