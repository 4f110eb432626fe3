/*
 * Robolectric tests check the street's houses. Each house has exactly one Door among its rooms'
 * parts, and windows are gathered from the same parts. Taps on an on-screen door open and close it
 * and record sounds with a yolib/ prefix. Day and night switch the windows' light and the door's
 * clip. A door with manPlaced set ignores taps. setNight searches the hours of the current GMT day
 * for one whose night state matches.
 */
package app.welrivex

import door.Door
import door.DoorHouse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import time.TimeUtils
import windows.Window
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class HouseDoorTest {
    /**
     * single throws unless the house has exactly one Door across all its rooms.
     */
    private fun door(house: DoorHouse): Door = house.rooms.flatMap { it.parts }.filterIsInstance<Door>().single()

    private fun windows(run: StreetRun): List<Window> =
        run.street.houses.flatMap { h -> h.rooms.flatMap { it.parts } }.filterIsInstance<Window>()

    /** The door's leaf container, on screen. */
    private fun onScreenDoor(run: StreetRun): Pair<Door, DisplayObjectContainer> {
        for (house in run.street.houses) {
            val d = door(house)
            val mc = d.currentMc
            val hit = checkNotNull(mc.hitRect)
            // Centre of the door clip's hit rect, in screen coordinates.
            val p = mc.localToGlobal(rs.lib.mp.pixi.Point(hit.x + hit.width / 2f, hit.y + hit.height / 2f))
            // Uses the first door whose centre lies between 20 and 780 across the 800-wide view;
            // if none does, error() throws.
            if (p.x in 20f..780f) return d to mc
        }
        error("no door on screen")
    }

    private fun setNight(night: Boolean) {
        val moment = YoModel.mainMoment
        val day = TimeUtils.now() - Math.floorMod(TimeUtils.now(), TimeUtils.DAY_MS)
        // Tries the hours of the day in order. first throws NoSuchElementException if none gives
        // the wanted night state.
        val t = (0 until 24).map { day + it * 3600000L }.first {
            moment.moment.setGmt(it)
            moment.astro.isNight() == night
        }
        moment.moment.setGmt(t)
    }

    @Test
    fun everyHouseHasItsDoorAndWindows() {
        val run = StreetRun()
        // Seven houses, each with an attached door, and at least 30 windows in all.
        assertEquals(7, run.street.houses.size)
        run.street.houses.forEach { assertTrue(door(it).attached) }
        assertTrue(windows(run).size >= 30)
        // The doors of the hand-built window groups are in their houses too.
        assertTrue(run.street.houses.all { h -> h.rooms.any { r -> r.parts.any { it is Door } } })
    }

    @Test
    fun aTapOnADoorOpensItWithItsSoundAndAnotherClosesIt() {
        val run = StreetRun()
        val (door, mc) = onScreenDoor(run)
        val hit = checkNotNull(mc.hitRect)
        run.tapAt(mc, hit.x + hit.width / 2f, hit.y + hit.height / 2f)
        assertTrue(door.open)
        // The first tap's sound is the only one played so far.
        assertEquals(listOf("yolib/" + door.openSoundName), run.street.getSoundManager().played)
        run.tapAt(mc, hit.x + hit.width / 2f, hit.y + hit.height / 2f)
        assertFalse(door.open)
        assertEquals("yolib/" + door.closeSoundName, run.street.getSoundManager().played.last())
    }

    @Test
    fun windowsLightAtNightAndGoDarkByDay() {
        val run = StreetRun()
        setNight(true)
        run.run(100)
        assertTrue(windows(run).all { it.isLit })
        // At night each door shows its lit variant.
        assertTrue(run.street.houses.all { door(it).currentMc.name == "door_night" })
        setNight(false)
        run.run(100)
        assertTrue(windows(run).none { it.isLit })
        assertTrue(run.street.houses.all { door(it).currentMc.name == "door_day" })
    }

    @Test
    fun aDoorWithAManInItsDoorwayIgnoresTaps() {
        val run = StreetRun()
        val (door, mc) = onScreenDoor(run)
        // Set by hand, with no man present, only to test the rule.
        door.manPlaced = true
        val hit = checkNotNull(mc.hitRect)
        run.tapAt(mc, hit.x + hit.width / 2f, hit.y + hit.height / 2f)
        assertFalse(door.open)
        assertTrue(run.street.getSoundManager().played.isEmpty())
    }
}
