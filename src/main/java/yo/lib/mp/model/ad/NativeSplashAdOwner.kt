/*
 * Loads a native splash ad by trying ad providers in turn, moving to the next one each time a load
 * fails. The provider queue is built once, lazily, with the provider that last succeeded moved to
 * the end. currentAdProviderIndex points into that queue and wraps around. Each load() runs a
 * NativeSplashAdLoadTask bound to this owner, and its finish handler either retries with the next
 * provider or dispatches one AdLoadResult on onLoadFinish. dispose() only stops new load() calls
 * from starting.
 */
package yo.lib.mp.model.ad

import p5.LandscapeContext
import q5.AdProvider
import q5.NativeAd
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.Signal as EventDispatcher
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/**
 * Owns and controls Native Splash ad view to load and switch provider if previous was unacceptable.
 */
class NativeSplashAdOwner(val context: LandscapeContext, val id: String) {
    var ad: NativeAd? = null
    var adProvider: AdProvider? = null
    /**
     * Scans from the end and shifts later entries left so the matching provider lands last: [A, B,
     * C] with last good A becomes [B, C, A]. With no match the composed order is kept.
     */
    private val adProviderQueue: Array<AdProvider> by lazy {
        val queue = YoModel.ad.composeAdProviderQueue()
        val lastGood = GeneralSettings.lastGoodNativeProviderId
        // put last good ad provider at the end
        for (i in queue.size - 1 downTo 0) {
            val adProvider = queue[i]
            if (adProvider.id == lastGood) {
                for (j in i until queue.size - 1) {
                    queue[j] = queue[j + 1]
                }
                queue[queue.size - 1] = adProvider
                break
            }
        }
        queue
    }
    /**
     * Current index of ad provider, advanced when the current provider fails to load.
     */
    var currentAdProviderIndex = 0
    @JvmField
    var onLoadFinish = EventDispatcher()
    val currentAdProvider: AdProvider?
        get() {
            return adProviderQueue[currentAdProviderIndex]
        }
    private var loadTask: NativeSplashAdLoadTask? = null
    var isDisposing = false
    /**
     * The retry cycle stops once currentAdProviderIndex wraps back to this value, and the failure
     * is reported instead of retried.
     */
    var startAdProviderIndex = 0

    val isLoading: Boolean
        get() = loadTask != null

    fun load() {
        if (isDisposing) return
        // Throws IllegalStateException when ads may not be requested or a task is still running,
        // so callers check isLoading first.
        check(YoModel.ad.canRequestAds)
        check(loadTask == null) { "loadTask is not null" }
        val task = NativeSplashAdLoadTask(this)
        task.onFinishSignal.add { _ ->
            loadTask = null
            var adError = task.error as AdLoadError?
            val result = q5.AdLoadResult()
            if (adError != null) {
                result.errorCode = adError.code
                // Advances with wrap-around. With three providers and start 0, failures at 0 and 1
                // retry with 1 and 2. A failure at 2 wraps to 0, which equals the start, so the
                // code falls through and dispatches the error result.
                currentAdProviderIndex++
                if (currentAdProviderIndex > adProviderQueue.size-1){
                    currentAdProviderIndex = 0
                }
                if(currentAdProviderIndex != startAdProviderIndex) {
                    load()
                    return@add
                }
            }
            if (task.isSuccess){
                // Only a successful load records its provider, which queues built later move to
                // the end.
                GeneralSettings.lastGoodNativeProviderId = currentAdProvider!!.id
            }
            onLoadFinish.dispatch(result)
        }
        // Set before start(), so that a task that finishes inside start() leaves it cleared.
        loadTask = task
        task.start()
    }

    fun onAdClosed(){
        if (YoModel.ad.canRequestAds){
            load()
        }
    }

    fun onAdClicked(){
    }

    fun dispose(){
        this.isDisposing = true
    }

    fun isLoaded(): Boolean {
        return ad != null
    }
}
