package app.welrivex

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DoorBenchScenarioTest {
    @Test
    fun menComeOutOfTheDoorToTheBenchOrGateAndTheGateShowsTheDoorBusy() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val life = run.street.life
        var sawBusy = false
        var sawDoorway = false
        for (i in 0 until 1800) {
            run.run(100)
            val scenario = life.benchScenario ?: continue
            val door = scenario.doorLocation.door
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
