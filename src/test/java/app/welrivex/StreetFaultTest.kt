/*
 * Robolectric tests put the street into edge cases: men switched off, removing a man who isn't in
 * the crowd, a door trip with no doors, and a bench scenario whose door is busy and whose bench is
 * full. WelriVex.isMenEnabled is global state, so restore() sets it back to true after each test.
 */
package app.welrivex

import app.street.man.WalkScript
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StreetFaultTest {
    @After
    fun restore() {
        WelriVex.isMenEnabled = true
    }

    @Test
    fun nobodyWalksWhenMenAreSwitchedOff() {
        // Switched off before StreetRun builds the street, after which a whole minute runs.
        WelriVex.isMenEnabled = false
        val run = StreetRun { setHomeTime(Calendar.MAY, 8) }
        run.run(60000)
        assertTrue(run.welriVex.men.isEmpty())
    }

    @Test
    fun removingAManNotInTheCrowdLeavesTheCrowdAlone() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val pm = run.welriVex.pedestrianManager
        val count = run.welriVex.context.crowdStats.menCount
        // A fresh man from createManOfType(1), never added to the crowd, must leave menCount
        // unchanged.
        pm.removeMan(pm.createManOfType(1))
        assertEquals(count, run.welriVex.context.crowdStats.menCount)
    }

    @Test
    fun aDoorTripWithNoDoorsMakesNoMan() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        // With the door locations cleared, spawnDoorTrip must add no man within a second.
        run.welriVex.doorLocations.clear()
        val men = run.welriVex.men.toList()
        run.welriVex.pedestrianManager.spawnDoorTrip()
        run.run(1000)
        assertTrue(run.welriVex.men.none { it !in men })
    }

    @Test
    fun aManSentToABusyDoorWithTheBenchFullGoesToTheDoor() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val life = run.street.life
        // Steps one second at a time until a bench scenario exists, with no time limit.
        while (life.benchScenario == null) run.run(1000)
        val scenario = checkNotNull(life.benchScenario)
        val pm = run.welriVex.pedestrianManager
        // A man comes out of the door: the door is busy while he does.
        while (!checkNotNull(life.gate).isDoorBusy()) {
            // Men from obtainMan come out of the scenario's door, 100 ms apart, until the gate
            // reports the door busy.
            scenario.doorLocation.emerge(pm.obtainMan())
            run.run(100)
        }
        // Seats new men with findFreeSeat until hasFreeSeat is false.
        while (scenario.bench.hasFreeSeat()) scenario.bench.findFreeSeat(pm.obtainMan())
        // With the door busy and the bench full, scriptFor must give the next man a WalkScript.
        val script = scenario.scriptFor(pm.obtainMan())
        assertTrue(script is WalkScript)
    }
}
