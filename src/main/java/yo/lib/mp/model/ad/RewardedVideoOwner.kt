/*
 * Base class that loads one rewarded ad, supplied by a subclass through rewardedAd, reports the
 * outcome on its signals and retries after failures. load() passes a shared callback whose methods
 * clear isLoading and fire onAdLoaded or onAdLoadError. After a failure while offline, it listens
 * to NetworkMonitor until the connection returns. After error code 0 or 2 while online, it enables
 * an AutoRepeater whose callback calls load() again. dispose() detaches all signal listeners and
 * turns both retry paths off.
 */
package yo.lib.mp.model.ad

import adnetwork.AdNetwork
import p5.AutoRepeater
import app.debug.DebugFlags
import app.debug.Log
import q5.RewardedAd
import q5.RewardedAdLoadCallback
import rs.lib.mp.event.Signal as EventDispatcher
import rs.lib.mp.event.EventListener
import u6.NetworkMonitor
import yo.lib.mp.model.YoModel

abstract class RewardedVideoOwner(val id: String) {
    /**
     * Kept as one instance so that the listener added to NetworkMonitor.onChange can later be
     * removed.
     */
    var onConnectionChange: EventListener<Any?> = OnConnectionChange()
        private set

    var isRewarded: Boolean = false
        protected set
    var isWaitingForConnectionToLoad: Boolean = false

    /**
     * Null here, so load() and isLoaded() throw on the !! until a subclass overrides this.
     */
    open val rewardedAd: RewardedAd?
        get() = null

    val onAdClosed = EventDispatcher()
    val onAdLoaded = EventDispatcher()
    val onAdLoadError = EventDispatcher()
    val onRewarded = EventDispatcher()
    var isLoading: Boolean = false
        private set
    var lastLoadError: Int = 0
        private set
    private val autoRepeaterToLoad = AutoRepeater { autoRepeatLoad() }

    init {
        checkNotNull(YoAdvertisingAccess.getAdvertising())
    }

    private val adLoadCallback: RewardedAdLoadCallback = AdLoadCallback()

    private fun autoRepeatLoad() {

        Log.debug("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=${autoRepeaterToLoad.counter}")

        load()

    }


    fun dispose() {
        log("dispose")
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        onRewarded.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.onChange.removeListener(onConnectionChange)
        }
        autoRepeaterToLoad.setEnabled(false)
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    private inner class AdLoadCallback() : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            log("onRewardedVideoAdLoaded")
            isLoading = false
            // A success ends any repeated loading started by an earlier failure.
            autoRepeaterToLoad.setEnabled(false)
            onAdLoaded.dispatch(null)
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            log("onRewardedVideoAdFailedToLoad: code=$errorCode")

            lastLoadError = errorCode
            isLoading = false
            onAdLoadError.dispatch(null)
            // An offline failure waits for a connection change instead of repeating.
            // isWaitingForConnectionToLoad tells dispose() that the listener must be removed.
            if (!NetworkMonitor.isConnected) {
                isWaitingForConnectionToLoad = true
                NetworkMonitor.onChange.addListener(onConnectionChange)
            } else if ((errorCode == 0 || errorCode == 2) && YoModel.ad.canRequestAds) {
                // for internal or network errors use autoRepeaterToLoad
                autoRepeaterToLoad.setEnabled(true)
            }
            if (errorCode == 0) {
                log("Internal error")
            }
            if (errorCode == 2) {
                log("Network error")
            }
            if (errorCode == AdNetwork.NO_FILL) {
                log("No fill")
            }
        }
    }

    fun isLoaded(): Boolean {
        return rewardedAd!!.isLoaded()
    }

    private inner class OnConnectionChange : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (NetworkMonitor.isConnected) {
                // Removes itself before loading, so one reconnection triggers at most one load.
                NetworkMonitor.onChange.removeListener(this)
                if (YoModel.ad.canRequestAds) {
                    load()
                }
            }
        }
    }

    fun load() {
        // Throws IllegalStateException when ads may not be requested, which is why
        // OnConnectionChange and the failure path check canRequestAds first.
        check(YoModel.ad.canRequestAds)
        isLoading = true
        rewardedAd!!.loadAd(adLoadCallback)

    }

    protected fun log(message: String) {
        if (!DebugFlags.isDebug) {
            return
        }
        Log.info(LOG_TAG, message)
    }

    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }
}
