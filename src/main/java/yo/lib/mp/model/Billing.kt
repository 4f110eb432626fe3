package yo.lib.mp.model

import rs.lib.mp.event.Signal

/** The state of the platform's billing. */
interface IBillingModel {
    val onSubscriptionChange: Signal
    val isUnlimitedSubscribed: Boolean
    val isUnlockedForPeople: Boolean
}

interface BillingController {
    /** The store still sells the discounted product. */
    val isDiscountStillGranted: Boolean
}

/** The store the app is distributed through. */
enum class Store { PLAY_STORE, BETA, HUAWEI, APPBAZAR }

enum class Edition { FREE, UNLIMITED }
