/*
 * Robolectric tests check the holiday visitor on the street. With a December date the holiday is
 * active and exactly one VisitorActor walks, hops and plays bell sounds. A May date leaves neither
 * a visitor nor the holidayVisitors manager. createVisitor gives its two slots the two dressed
 * types.
 */
package app.welrivex

import app.street.man.ManType
import app.street.man.moroz.VisitorActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HolidayVisitorsTest {
    private fun visitors(run: StreetRun) = run.welriVex.container.children.filterIsInstance<VisitorActor>()

    @Test
    fun aVisitorWalksTheStreetDuringTheHolidayHoppingWithHisBells() {
        val run = StreetRun { setHomeTime(Calendar.DECEMBER, 12, 31) }
        assertTrue(run.welriVex.context.holiday.isActive())
        // single fails unless exactly one visitor is on the street.
        val visitor = visitors(run).single()
        val x = visitor.worldX
        var maxY = 0f
        for (i in 0 until 30) {
            run.run(100)
            // Highest world y over 30 steps of 100 ms; a value above 0 means he left the ground.
            maxY = maxOf(maxY, visitor.worldY)
        }
        assertTrue(visitor.worldX != x)
        // He hops, and each hop jingles, quieter the farther he walks.
        assertTrue(maxY > 0f)
        // The sounds recorded by the street's sound manager, kept only if they start with
        // core/bells-.
        val bells = run.street.getSoundManager().played.filter { it.startsWith("core/bells-") }
        assertTrue(bells.isNotEmpty())
    }

    @Test
    fun theVisitorWalksAgainAfterHeLeavesTheStreet() {
        val run = StreetRun { setHomeTime(Calendar.DECEMBER, 12, 31) }
        val visitor = visitors(run).single()
        // Distinct world x values over 60 one-second steps. More than 30 of them means he kept
        // moving instead of stopping after one crossing.
        val points = HashSet<Float>()
        for (i in 0 until 60) {
            run.run(1000)
            points.add(visitor.worldX)
        }
        // Across the street and back onto it: the same visitor, still on the street.
        assertEquals(listOf(visitor), visitors(run))
        assertTrue(points.size > 30)
    }

    @Test
    fun noVisitorOutsideTheHoliday() {
        val run = StreetRun { setHomeTime(Calendar.MAY, 12) }
        assertTrue(visitors(run).isEmpty())
        assertNull(run.welriVex.pedestrianManager.holidayVisitors)
    }

    @Test
    fun morozAndClausAreDressedApart() {
        val run = StreetRun { setHomeTime(Calendar.DECEMBER, 12, 31) }
        val holiday = checkNotNull(run.welriVex.pedestrianManager.holidayVisitors)
        // The two slots always hold the two kinds, whichever walks first.
        val kinds = listOf(holiday.createVisitor(0), holiday.createVisitor(1)).associateBy { it.type }
        val moroz = checkNotNull(kinds[ManType.MOROZ])
        val claus = checkNotNull(kinds[ManType.CLAUS])
        assertTrue(moroz.body.jacketColor != claus.body.jacketColor)
        // Moroz's jacket colour is also the colour of his body shape.
        assertEquals(moroz.body.jacketColor, moroz.body.shape.color)
    }
}
