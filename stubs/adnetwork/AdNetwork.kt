/*
 * Stand-in for the ad network's SDK, which is not rebuilt here. It serves the kinds of ads in
 * inventory ("rewarded", "interstitial", and "native:" with a provider's id: all of them until a
 * caller takes one out) and answers the network's "no fill" code 3 for the others. A shown ad
 * plays at once: a rewarded video gives its reward, then closes.
 */
package adnetwork

object AdNetwork {
    const val NO_FILL = 3
    val providers = listOf("main", "backup")
    val inventory = mutableSetOf("rewarded", "interstitial", "native:main", "native:backup")

    fun load(kind: String, onLoaded: () -> Unit, onFailed: (Int) -> Unit) {
        if (kind in inventory) onLoaded() else onFailed(NO_FILL)
    }

    fun show(kind: String, onReward: () -> Unit, onClosed: () -> Unit) {
        if (kind == "rewarded") onReward()
        onClosed()
    }
}
