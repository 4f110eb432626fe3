/*
 * Builds sign locations from a height table and skips zero entries. Names are one-based, so the
 * current table creates signs 2, 5, 6, 7 and 8.
 */
package village.props

import landscape.GameLocation
import signs.SignLocation

class SignGroup(): GameLocation() {

    init {
        for (i in heights.indices) {
            val height = heights[i]
            // A height of 0 marks a slot with no sign.
            if (height == 0f) continue
            addLocation(SignLocation("sign${i+1}_mc", height))
        }
    }

    companion object {

        private val heights = floatArrayOf(
            0f, 20f, 0f, 0f, 100f, 100f, 100f, 100f
        )

    }

}
