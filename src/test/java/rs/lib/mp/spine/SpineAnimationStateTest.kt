/*
 * Tests spine track events: a listener logs each one as "animation:type", and events is cleared
 * after setup so only update() events remain.
 */
package rs.lib.mp.spine

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.MpPixiRenderer

@RunWith(RobolectricTestRunner::class)
class SpineAnimationStateTest {
    private val spine = SpineObject(MpPixiRenderer(RuntimeEnvironment.getApplication())).apply {
        load("test", arrayOf("a.skel"))
    }
    private val events = mutableListOf<String>()

    init {
        spine.state.addListener { _, type, entry, _ -> events.add("${entry.animationName}:$type") }
    }

    @Test
    fun loopCompletesOncePerLoop() {
        spine.setAnimation(0, "idle", true)
        events.clear()
        repeat(25) { spine.update(0.1f) }
        // 25 updates of 0.1 s, 2.5 s in all, of the looping idle must log exactly two type-3
        // events.
        assertEquals(listOf("idle:3", "idle:3"), events)
    }

    @Test
    fun queuedAnimationTakesOverWhenCurrentEnds() {
        spine.setAnimation(0, "sit", false)
        spine.state.addAnimation(0, "stand", false, 0f)
        events.clear()
        spine.update(0.6f)
        spine.update(0.6f)
        assertEquals(listOf("sit:3", "sit:2", "stand:0"), events)
        // The 1.2 s of updates logs the types 3, 2 and 0 in order. A trackTime of 0.2 for stand
        // means sit handed over at 1.0 s.
        assertEquals(0.2f, spine.state.getCurrent(0)!!.trackTime, 1e-4f)
    }
}
