/*
 * Checks the rewarded-video flow that falls back to an interstitial: which result code the finish
 * event carries for each ad stock, the load retry after a network error, and that preloading
 * depends on the subscription. The fake network's inventory and the subscription flag are restored
 * after every test.
 */
package yo.lib.mp.model.ad

import adnetwork.AdNetwork
import android.os.Looper
import billing.StoreBilling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import q5.RewardedAdLoadCallback
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RewardedVideoWithFallbackViewModelTest {
    private val all = AdNetwork.inventory.toSet()

    @After
    fun restock() {
        AdNetwork.inventory.addAll(all)
        StoreBilling.setUnlimitedSubscribed(false)
    }

    /** Runs the flow with a UI that shows whatever it is asked to; returns the result codes. */
    private fun run(): List<Int> {
        // The show listeners call the owners' show() directly in place of a UI, and six simulated
        // seconds cover the wait before any fallback.
        val model = RewardedVideoWithFallbackViewModel()
        val results = mutableListOf<Int>()
        model.onShowRewardedVideo.add(EventListener<Any?> { YoModel.ad.rewardedVideoOwner.show() })
        model.onShowInterstitial.add(EventListener<Any?> { YoModel.ad.interstitialOwner.show() })
        model.onFinish.add(EventListener<RewardedVideoWithFallbackViewModel.FinishEvent> { results.add(it.result.code) })
        model.show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        return results
    }

    @Test
    fun theServedVideoEndsRewarded() {
        assertEquals(listOf(1), run())
    }

    @Test
    fun withoutAVideoTheInterstitialIsTheFallbackAfterTheWait() {
        AdNetwork.inventory.remove("rewarded")
        // With the rewarded stock gone, the flow ends with code 3 through the interstitial. A
        // served video ends with 1, and an empty stock ends with 4.
        assertEquals(listOf(3), run())
    }

    @Test
    fun withNothingToShowTheFlowEndsEmpty() {
        AdNetwork.inventory.remove("rewarded")
        AdNetwork.inventory.remove("interstitial")
        assertEquals(listOf(4), run())
    }

    @Test
    fun theRetryAfterANetworkErrorStopsOnceTheVideoLoads() {
        val owner = YoModel.ad.rewardedVideoOwner
        var loads = 0
        val counter = EventListener<Any?> { loads++ }
        owner.onAdLoaded.add(counter)
        // The callback field is private, so it is read by reflection to inject a load failure
        // directly.
        val callback = RewardedVideoOwner::class.java.getDeclaredField("adLoadCallback")
            .apply { isAccessible = true }.get(owner) as RewardedAdLoadCallback
        callback.onRewardedAdFailedToLoad(2) // a network error while online arms the retry
        // After the failure arms the retry, a successful load must stop it, so only one load event
        // arrives across 60 simulated seconds. The counter is then removed so the shared owner
        // keeps no test listener.
        owner.load()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        owner.onAdLoaded.remove(counter)
        assertEquals(1, loads)
    }

    @Test
    fun onlyAFreeUserHasAdsPreloaded() {
        StoreBilling.setUnlimitedSubscribed(true)
        // A subscribed user gets no preload, so the rewarded owner stays unloaded; once the user
        // is free, one call loads both owners.
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
        assertFalse(YoModel.ad.rewardedVideoOwner.isLoaded())
        StoreBilling.setUnlimitedSubscribed(false)
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
        assertTrue(YoModel.ad.rewardedVideoOwner.isLoaded())
        assertTrue(YoModel.ad.interstitialOwner.isLoaded())
    }
}
