/*
 * Asks the ad network for the provider's native ad: success fills the owner's ad and provider, and
 * failure ends the task with an AdLoadError.
 */
package yo.lib.mp.model.ad

import adnetwork.AdNetwork
import q5.NativeAd
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.task.Task

/**
 * Loads a native ad from the owner's current provider.
 */
class NativeSplashAdLoadTask(private val owner: NativeSplashAdOwner) : Task() {
    override fun doStart() {
        val provider = checkNotNull(owner.currentAdProvider)
        AdNetwork.load("native:${provider.id}", {
            // Both are set before done(), so finish listeners already see them.
            owner.ad = NativeAd(provider.id)
            owner.adProvider = provider
            done()
        }, { errorFinish(AdLoadError(it)) })
    }
}
