package app.welrivex

import app.street.man.Man
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DoorBenchScenarioTest {
    /**
     * Collects every Man in the tree depth-first, including men nested inside other men.
     */
    private fun men(o: DisplayObject, out: MutableList<Man>) {
        if (o is Man) out.add(o)
        if (o is DisplayObjectContainer) o.children.forEach { men(it, out) }
    }

    @Test
    fun menComeOutOfTheDoorToTheBenchOrGateAndTheGateShowsTheDoorBusy() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val life = run.street.life
        var sawBusy = false
        var sawDoorway = false
        // 1800 steps of 100 ms: three minutes of looper time, checked after every step.
        for (i in 0 until 1800) {
            run.run(100)
            // Every man, in a doorway or on the street, is drawn on the street's ground (below the
            // horizon, above the bottom of the 800 x 1000 view); one walking there stands on it.
            val men = ArrayList<Man>()
            men(run.win.view.renderer.stage, men)
            for (man in men.filter { it.isVisible }) {
                val y = man.localToGlobal(Point(0f, 0f)).y
                assertTrue("a man drawn at y $y", y > 620f && y < 1000f)
                if (man.projector != null) assertEquals(0f, man.worldY, 0f)
            }
            // Until a bench scenario exists, only the drawing checks run.
            val scenario = life.benchScenario ?: continue
            val door = scenario.doorLocation.door
            // The flags only latch: once seen true, they stay true.
            sawBusy = sawBusy || checkNotNull(life.gate).isDoorBusy()
            sawDoorway = sawDoorway || door.open && door.manPlaced
        }
        assertTrue(sawDoorway)
        assertTrue(sawBusy)
        assertTrue(checkNotNull(life.benchScenario).bench.sitCount > 0)
        // The door is free again between the turns.
        assertFalse(checkNotNull(life.gate).isDoorBusy())
    }
}
