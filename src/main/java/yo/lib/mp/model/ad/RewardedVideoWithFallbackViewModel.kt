/*
 * Shows a rewarded video ad and falls back to an interstitial, waiting a bounded time for either
 * to load. show() subscribes to both owners' signals and calls showAd(). That shows an already
 * loaded video at once, or starts a one-second VisitTimer and requests loads. The wait ends on the
 * fifth tick, or earlier when a load event makes an ad available. onShowAdvertising then emits
 * onShowRewardedVideo or onShowInterstitial, or finishes with result 4 when neither is loaded.
 * Closing the shown ad leads to finish(), which unsubscribes and dispatches a FinishEvent on
 * onFinish.
 */
package yo.lib.mp.model.ad

import app.timer.VisitTimer
import app.debug.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal as EventDispatcher
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel

class RewardedVideoWithFallbackViewModel {
    val rewardedVideoOwner: RewardedVideoOwner
    val interstitialOwner: InterstitialOwner

    /**
     * True from showAd() until onShowAdvertising() or cancel(); load events are ignored while it
     * is false.
     */
    private var isShowing = false
    /**
     * Milliseconds waited so far, grown by LOAD_WAIT_TICK_INTERVAL on each tick and reset by
     * stopTimer().
     */
    private var waitedTime = 0
    private var waitTimer: VisitTimer? = null
    private var isTestingVideoAdLoadFailed = false
    private var isTestingTimer = false
    private var isInfiniteTimer = false


    val onShowInterstitial = EventDispatcher()
    val onShowRewardedVideo = EventDispatcher()
    var onFinish = EventDispatcher()
    /**
     * Listeners are held in fields so the same instances can be removed from the owners' signals.
     */
    private val onInterstitialClosed: EventListener<Any?>
    private val onVideoAdRewarded: EventListener<Any?>
    private val onVideoAdClosed: EventListener<Any?>
    private val onVideoAdLoaded: EventListener<Any?>
    private val onVideoAdLoadError: EventListener<Any?>
    private val onWaitTimerTick: EventListener<Event?>
    val onAdLoadWaitStarted = EventDispatcher()
    val onAdLoadWaitTick = EventDispatcher()
    val onAdLoadWaitFinished = EventDispatcher()

    init {

        val ad = YoModel.ad
        rewardedVideoOwner = ad.rewardedVideoOwner
        interstitialOwner = ad.interstitialOwner

        // Any close of the interstitial finishes with result 3.
        onInterstitialClosed = EventListener { finish(RewardedVideoResult(3)) }

        onVideoAdRewarded = EventListener {
            log("onVideoAdRewarded")
        }

        onVideoAdClosed = EventListener {
            log("onVideoAdClosed")
            handleVideoAdClosed()
        }

        onVideoAdLoaded = EventListener {
            log("onVideoAdLoaded")
            onVideoLoadFinished(true)
        }

        onVideoAdLoadError = EventListener {
            log("onVideoAdLoadError")
            onVideoLoadFinished(false)
        }

        onWaitTimerTick = object : EventListener<Event?> {
            override fun onEvent(event: Event?) {
                waitedTime += LOAD_WAIT_TICK_INTERVAL.toInt()
                log("onWaitTimerTick: $waitedTime of ${LOAD_WAIT_TIME}")
                // With the 1000 ms tick and the 5000 ms limit, the ticks at 1000 to 4000 only emit
                // onAdLoadWaitTick. The fifth tick, at 5000, fails the check and ends the wait.
                if (isInfiniteTimer || waitedTime < LOAD_WAIT_TIME) {
                    doOnWaitTimerTick()
                    return
                }

                onWaitFinish()
            }
        }
    }

    private fun doOnWaitTimerTick() {
        onAdLoadWaitTick.dispatch(null)
    }

    private fun handleVideoAdClosed() {
        unRegisterListeners()
        // Result 1 when the owner reports a reward, otherwise 2.
        finish(RewardedVideoResult(if (rewardedVideoOwner.isRewarded) 1 else 2))
    }


    private fun log(text: String) {
        Log.info(RewardedVideoWithFallbackViewModel.LOG_TAG, text)
    }

    private fun onShowAdvertising() {
        isShowing = false
        // The video takes precedence over the interstitial. isShowing is cleared first, so a later
        // show() passes the check in showAd().
        val videoLoaded = !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded()
        log("onShowAdvertising: videoLoaded=$videoLoaded")

        if (videoLoaded) {
            onShowRewardedVideo.dispatch(null)
            return
        }
        if (interstitialOwner.isLoaded()) {
            onShowInterstitial.dispatch(null)
        } else {
            finish(RewardedVideoResult(4))
        }
    }

    private fun onVideoLoadFinished(ok: Boolean) {
        // Only load events that arrive while showing, during an active wait, count. A failed video
        // still ends the wait early if the interstitial is ready; otherwise the timer runs on.
        if (isTestingTimer || isTestingVideoAdLoadFailed || !isShowing || waitTimer == null) {
            return
        }
        if (ok || interstitialOwner.isLoaded()) {
            onWaitFinish()
        }
    }

    private fun onWaitFinish() {
        log("onWaitFinish")
        stopTimer()
        onAdLoadWaitFinished.dispatch(null)
        onShowAdvertising()
    }

    fun finish(result: RewardedVideoResult) {
        unRegisterListeners()
        onFinish.dispatch(FinishEvent(result))
    }

    private fun registerListeners() {
        rewardedVideoOwner.onRewarded.addListener(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.addListener(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.addListener(onVideoAdLoaded)
        rewardedVideoOwner.onAdLoadError.addListener(onVideoAdLoadError)
        interstitialOwner.onClosed.addListener(onInterstitialClosed)

    }

    private fun requestAdLoadAndWait() {
        log("requestAdLoadAndWait")
        onAdLoadWaitStarted.dispatch(null)
        startTimer()
        // If the video is already loading, no load is requested at all. So the interstitial is
        // requested only together with a new video load, and only when it is neither loading nor
        // loaded.
        if (isTestingTimer || isTestingVideoAdLoadFailed || rewardedVideoOwner.isLoading) {
            return
        }
        rewardedVideoOwner.load()
        if (interstitialOwner.isLoading || interstitialOwner.isLoaded()) {
            return
        }
        interstitialOwner.load()
    }

    private fun showAd() {
        // A second call while showing throws IllegalStateException.
        check(!isShowing) { "Already showing" }
        if (isShowing) {
            return
        }
        isShowing = true
        val videoLoaded = !isTestingTimer && !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded()
        log("showAd: videoLoaded=$videoLoaded, isLoading=${rewardedVideoOwner.isLoading}")

        if (videoLoaded) {
            onShowAdvertising()
        } else if (waitTimer != null) {
            log("showAd: already waiting...")
        } else {
            requestAdLoadAndWait()
        }
    }

    private fun startTimer() {
        log("startTimer")
        check(waitTimer == null) { "waitTimer NOT null" }
        waitedTime = 0
        val newTimer = VisitTimer(LOAD_WAIT_TICK_INTERVAL)
        newTimer.onTick.addListener(onWaitTimerTick)
        newTimer.start()
        waitTimer = newTimer

    }

    private fun stopTimer() {
        log("stopTimer")
        val oldTimer = waitTimer
        if (oldTimer != null) {
            oldTimer.onTick.removeListener(onWaitTimerTick)
            oldTimer.stop()
        }
        waitedTime = 0
        waitTimer = null
    }

    private fun unRegisterListeners() {
        rewardedVideoOwner.onAdLoadError.removeListener(onVideoAdLoadError)
        rewardedVideoOwner.onRewarded.removeListener(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.removeListener(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.removeListener(onVideoAdLoaded)
        interstitialOwner.onClosed.removeListener(onInterstitialClosed)

    }

    fun cancel() {
        // Leaves the owners' listeners registered. With isShowing false, their load events no
        // longer end a wait.
        stopTimer()
        isShowing = false
    }

    fun dispose() {
        stopTimer()
        unRegisterListeners()
        onAdLoadWaitStarted.removeAll()
        onAdLoadWaitFinished.removeAll()
    }



    val waitedSeconds: Int
        get() = (waitedTime.toLong() / LOAD_WAIT_TICK_INTERVAL).toInt()

    fun pause() {
        rewardedVideoOwner.pause()
    }

    fun resume() {
        rewardedVideoOwner.resume()
    }

    fun show() {
        registerListeners()
        showAd()
    }

    class Finish(result: RewardedVideoResult) : Event(Event.defaultType()) {

        var result = result
    }

    /**
     * Carries the result that finish() dispatches on onFinish.
     */
    class FinishEvent(result: RewardedVideoResult) : Event(Event.defaultType()) {

        var result = result
    }

    companion object {


        const val LOAD_WAIT_TIME: Long = 5000
        const val LOAD_WAIT_TICK_INTERVAL: Long = 1000
        const val LOG_TAG = "RewardedAdsController"

        /**
         * Preloads both ads only for free licenses when ads may be requested, skipping any owner
         * that is already loading or loaded.
         */
        fun requestAdOwnersToLoad() {
            if (!YoModel.licenseManager.isFree) return
            val ad = YoModel.ad
            if (!ad.canRequestAds) return
            val rewardedVideo = ad.rewardedVideoOwner
            if (!rewardedVideo.isLoading && !rewardedVideo.isLoaded()) {
                rewardedVideo.load()
            }
            val interstitial = ad.interstitialOwner
            if (!interstitial.isLoading && !interstitial.isLoaded()) {
                interstitial.load()
            }
        }
    }
}
