package yo.lib.mp.model.ad

import adnetwork.AdNetwork
import q5.AdProvider
import q5.RewardedAd
import yo.lib.mp.model.YoModel

/**
 * Ads: shown to free users only, from the ad network's providers.
 */
class AdModel {
    val rewardedVideoOwner = PlatformRewardedVideoOwner("rewarded")
    val interstitialOwner = InterstitialOwner("interstitial")

    val canRequestAds: Boolean
        get() = YoModel.licenseManager.isFree

    /** A new array each time: its owner reorders it. */
    fun composeAdProviderQueue(): Array<AdProvider> = AdNetwork.providers.map { AdProvider(it) }.toTypedArray()
}

object YoAdvertisingAccess {
    fun getAdvertising(): Any? = AdNetwork
}

/**
 * The rewarded video of the ad network.
 */
class PlatformRewardedVideoOwner(id: String) : RewardedVideoOwner(id) {
    override val rewardedAd = RewardedAd(id)

    /** Plays the loaded video: its reward, then its close. */
    fun show() {
        // The reward sets isRewarded and then tells onRewarded; closing tells onAdClosed.
        rewardedAd.show({
            isRewarded = true
            onRewarded.dispatch(null)
        }, { onAdClosed.dispatch(null) })
    }
}

/**
 * An interstitial ad, the fallback of the rewarded video.
 */
class InterstitialOwner(val id: String) {
    val onClosed = rs.lib.mp.event.Signal()
    var isLoading = false
        private set
    private var loaded = false

    fun isLoaded(): Boolean = loaded

    fun load() {
        isLoading = true
        // A failed load clears isLoading but leaves loaded false.
        AdNetwork.load("interstitial", {
            isLoading = false
            loaded = true
        }, { isLoading = false })
    }

    fun show() {
        // Showing needs a loaded ad and uses it up, so the next show needs another load.
        check(loaded) { "$id is not loaded" }
        loaded = false
        AdNetwork.show("interstitial", {}, { onClosed.dispatch(null) })
    }
}

/** How the rewarded-video flow ended: 1 rewarded, 2 video closed unrewarded, 3 interstitial closed, 4 nothing to show. */
class RewardedVideoResult(val code: Int)
