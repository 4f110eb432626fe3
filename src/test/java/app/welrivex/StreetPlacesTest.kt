package app.welrivex

import app.script.ScriptComponent
import app.street.man.Man
import app.street.man.RouteScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stroll.Stroll
import yo.lib.mp.model.YoModel
import java.util.Calendar
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class StreetPlacesTest {
    @Test
    fun aManWalksToABenchSitsAWhileAndWalksOn() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val bench = run.welriVex.benches.first { !it.isOccupied() }
        val man = run.welriVex.pedestrianManager.obtainMan()
        bench.occupy(man)
        val seat = bench.seating.seats.single { it.man === man }
        var walked = 0
        // Up to 300 steps of 100 ms (30 s) for him to walk to the seat.
        while (man.seat == null && walked++ < 300) run.run(100)
        assertSame(seat, man.seat)
        assertFalse(man.isWalking)
        assertEquals(seat.centerX(), man.worldX, 0.01f)
        assertEquals(seat.z, man.worldZ, 0.01f)
        // Ten seconds on, he still sits.
        run.run(10000)
        assertSame(seat, man.seat)
        var sat = 0
        // Up to 40 more seconds for him to get up.
        while (man.seat != null && sat++ < 400) run.run(100)
        assertNull(seat.man)
        assertTrue(man.isWalking)
        run.run(2000)
        // The x and z distances from the seat add up to more than 1 once he walks on, unless he is
        // already gone.
        assertTrue(man.isDisposed || abs(man.worldX - seat.centerX()) + abs(man.worldZ - seat.z) > 1f)
        for (i in 0 until 40) run.run(1000)
        assertTrue(man.isDisposed)
    }

    @Test
    fun aManComesDownTheAvenueAndTurnsIntoTheFrontStreet() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 8) }
        val avenue = run.welriVex.avenues.single()
        // The crowd of the start has men whose routes run along the avenue.
        assertTrue(run.welriVex.men.any { m -> (m.manScript as? RouteScript)?.route?.any { it.road === avenue } == true })
        val pm = run.welriVex.pedestrianManager
        val man = pm.obtainMan()
        val front = run.welriVex.streets[0]
        // From a random avenue entrance to entrance 1 of the front street.
        val route = pm.routeBetween(checkNotNull(pm.randomiseAvenueEntrance(avenue)), pm.randomiseStreetEntrance(front, 1))
        man.runScript(RouteScript(man, route))
        val edgeX = avenue.getEdgeX(front.startZ, 3)
        var onStreet = false
        var lastX = man.worldX
        while (!man.isDisposed) {
            // The 0.01 margin keeps float noise at the turn from counting as still being on the
            // avenue.
            if (man.worldZ > front.startZ + 0.01f) {
                // Up the avenue he keeps to its edge; once on the street he stays on it.
                assertFalse(onStreet)
                assertEquals(edgeX, man.worldX, 0.01f)
            } else {
                onStreet = true
                assertEquals(front.startZ, man.worldZ, 0.01f)
            }
            lastX = man.worldX
            run.run(200)
        }
        assertTrue(onStreet)
        // He leaves within 20 units of the street's start x.
        assertEquals(front.startX, lastX, 20f)
    }

    @Test
    fun strollersWalkAlongTheWalkwayAndLeaveByAnExit() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val walkway = run.welriVex.walkways.single()
        val man = run.welriVex.men.first { it.manScript is Stroll }
        val xs = HashSet<Float>()
        var lastX = man.worldX
        // Sampled every quarter of a second, so the last place seen is within a few steps of the exit.
        var steps = 0
        // At most 480 quarter seconds, so two minutes.
        while (!man.isDisposed && steps++ < 480) {
            assertEquals(walkway.z, man.worldZ, 0.01f)
            xs.add(man.worldX)
            lastX = man.worldX
            run.run(250)
        }
        assertTrue(man.isDisposed)
        // More than three distinct x values, so he moved along and did not stand still.
        assertTrue(xs.size > 3)
        // He leaves near x = 760 or x = -760, within 90 either way.
        assertTrue("left at $lastX", abs(abs(lastX) - 760f) <= 90f)
    }

    @Test
    fun theMarketFillsWhileItIsOpen() {
        // For each market entrance, the number of men standing exactly on it.
        fun atEntrances(run: StreetRun): List<Int> = checkNotNull(run.welriVex.gathering).getEntrances().map { e ->
            run.welriVex.men.count { it.worldX == e.x && it.worldZ == e.z }
        }
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val open = atEntrances(run)
        // Half its twelve places are due at the start: the first two entrances get a man each and
        // one more goes to a free one.
        assertEquals("$open", 1, open[0])
        assertEquals("$open", 1, open[1])
        assertEquals("$open", 3, open.sum())
        // Six visitors over its ten open hours: 100 minutes on, one is due at the next spawn. He
        // walks to a free place and stays there.
        val entrances = checkNotNull(run.welriVex.gathering).getEntrances()
        val crowd = run.welriVex.men.toSet()
        // 6,100,000 ms is 101 minutes 40 s, just past the 100 minutes that six visitors over ten
        // hours give.
        run.welriVex.context.stage.clock.advance(6100000L)
        var visitor: Man? = null
        var bound: Rect? = null
        for (i in 0 until 480) {
            run.run(500)
            if (visitor == null) {
                // One who comes in at the avenue's far end, by the market, is at his place within a
                // second, so he may be seen there rather than on his way.
                fun at(m: Man) = entrances.firstOrNull { it.x == m.worldX && it.z == m.worldZ }
                visitor = run.welriVex.men.firstOrNull { m ->
                    m !in crowd && ((m.manScript as? RouteScript)?.route?.last() in entrances || at(m) != null)
                }
                bound = visitor?.let { (it.manScript as? RouteScript)?.route?.last() ?: at(it) }
            }
            // A visitor whose script is gone has reached his place and stopped.
            if (visitor != null && visitor.manScript == null) break
        }
        val place = checkNotNull(bound)
        assertEquals(1, run.welriVex.men.count { it.worldX == place.x && it.worldZ == place.z })
        assertTrue(visitor in run.welriVex.men)
        assertFalse(checkNotNull(visitor).isWalking)
        // At 21 the market is closed. The landscape is switched away first, so the street loads
        // anew.
        val closed = atEntrances(StreetRun {
            YoModel.landscapeManager.defaultLandscapeId = YoModel.villageLandscapeId
            setHomeTime(Calendar.MAY, 21)
        })
        assertEquals(0, closed.sum())
    }

    @Test
    fun aSeatedManCalledAwayLeavesHisSeatFree() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        val bench = run.welriVex.benches.first { !it.isOccupied() }
        val man = run.welriVex.pedestrianManager.obtainMan()
        bench.occupy(man)
        val seat = bench.seating.seats.single { it.man === man }
        var walked = 0
        while (man.seat == null && walked++ < 300) run.run(100)
        // A script that is no walk takes his place: the sitting is cut short.
        man.runScript(ScriptComponent())
        // Both ends of the seat link are cleared.
        assertNull(seat.man)
        assertNull(man.seat)
    }
}
