package q5

import adnetwork.AdNetwork

/** One ad network. */
class AdProvider(val id: String)

/** A native ad loaded from a provider. */
class NativeAd(val providerId: String)

/**
 * Any errorCode other than 0 is the network's error.
 */
class AdLoadResult {
    /** 0 when the ad loaded. */
    var errorCode = 0
}

open class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

/**
 * A rewarded video ad of the network.
 */
class RewardedAd(val unitId: String) {
    /**
     * Set by a load and cleared by show, so each load backs one show.
     */
    private var loaded = false

    fun isLoaded(): Boolean = loaded

    fun loadAd(callback: RewardedAdLoadCallback) {
        AdNetwork.load("rewarded", {
            loaded = true
            callback.onRewardedAdLoaded()
        }, { callback.onRewardedAdFailedToLoad(it) })
    }

    fun show(onReward: () -> Unit, onClosed: () -> Unit) {
        // Showing before a load has finished throws IllegalStateException.
        check(loaded) { "$unitId is not loaded" }
        // Cleared before showing, so one load cannot be shown twice.
        loaded = false
        AdNetwork.show("rewarded", onReward, onClosed)
    }
}
