/*
 * Checks how the native splash ad owner falls through its ad providers, with the fake ad network's
 * stock edited per test. The inventory is copied when the test instance is built and refilled
 * after each test, so removed entries come back.
 */
package yo.lib.mp.model.ad

import adnetwork.AdNetwork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import p5.LandscapeContext
import q5.AdLoadResult
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
class NativeSplashAdOwnerTest {
    private val all = AdNetwork.inventory.toSet()

    @After
    fun restock() {
        AdNetwork.inventory.addAll(all)
    }

    /**
     * The listener is attached before load(), so a result reported while loading is still
     * recorded.
     */
    private fun load(): Pair<NativeSplashAdOwner, MutableList<AdLoadResult>> {
        val owner = NativeSplashAdOwner(LandscapeContext(RuntimeEnvironment.getApplication()), "splash")
        val results = mutableListOf<AdLoadResult>()
        owner.onLoadFinish.add(EventListener<AdLoadResult> { results.add(it) })
        owner.load()
        return owner to results
    }

    @Test
    fun aProviderWithoutAnAdPassesToTheNextAndTheOneThatServedIsRemembered() {
        // With the main native ad out of stock, the load ends once with code 0 from the backup
        // provider, and that provider is saved as the last good one.
        AdNetwork.inventory.remove("native:main")
        val (owner, results) = load()
        assertEquals(listOf(0), results.map { it.errorCode })
        assertTrue(owner.isLoaded())
        assertFalse(owner.isLoading)
        assertEquals("backup", owner.adProvider!!.id)
        assertEquals("backup", GeneralSettings.lastGoodNativeProviderId)
    }

    @Test
    fun withNoProviderServingTheLoadEndsOnceWithTheError() {
        // With every native entry removed, the listener fires a single time with NO_FILL rather
        // than once per provider.
        AdNetwork.inventory.removeAll { it.startsWith("native:") }
        val (owner, results) = load()
        assertEquals(listOf(AdNetwork.NO_FILL), results.map { it.errorCode })
        assertFalse(owner.isLoaded())
        assertFalse(owner.isLoading)
    }
}
