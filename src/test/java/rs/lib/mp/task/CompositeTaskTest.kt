/*
 * Tests CompositeTask ordering and failure, and TimeoutTask. ManualTask children record their
 * start in a shared log and finish only when the test calls succeed or fail, so each step of the
 * order can be checked. The timeout test moves the main looper on in virtual time.
 */
package rs.lib.mp.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CompositeTaskTest {
    /** Finishes when told to. */
    private class ManualTask(private val log: MutableList<String>, private val name: String) : Task() {
        override fun doStart() {
            log.add("start $name")
        }

        fun succeed() = done()

        fun fail() = errorFinish(RsError("error", name))
    }

    @Test
    fun aSuccessiveChildWaitsForTheOnesBeforeIt() {
        val log = mutableListOf<String>()
        val a = ManualTask(log, "a")
        val b = ManualTask(log, "b")
        val c = ManualTask(log, "c")
        val composite = CompositeTask()
        composite.add(a, true, "parallel")
        composite.add(b, true, "parallel")
        // The two "parallel" children start together; c, marked SUCCESSIVE, starts only once both
        // a and b have succeeded.
        composite.add(c, true, CompositeTask.SUCCESSIVE)
        composite.start()
        assertEquals(listOf("start a", "start b"), log)
        a.succeed()
        assertEquals(listOf("start a", "start b"), log)
        b.succeed()
        assertEquals(listOf("start a", "start b", "start c"), log)
        c.succeed()
        assertTrue(composite.isSuccess)
    }

    @Test
    fun aRequiredChildThatFailsEndsTheWholeTask() {
        val log = mutableListOf<String>()
        val optional = ManualTask(log, "optional")
        val required = ManualTask(log, "required")
        val composite = CompositeTask()
        composite.add(optional, false, CompositeTask.SUCCESSIVE)
        composite.add(required, true, CompositeTask.SUCCESSIVE)
        composite.start()
        // The optional child's failure leaves the composite running; the required child's failure
        // finishes it with that child's error.
        optional.fail()
        assertFalse(composite.isFinished)
        required.fail()
        assertEquals("required", composite.error?.message)
    }

    @Test
    fun aTaskPastItsDeadlineTimesOut() {
        val slow = TimeoutTask(3000, ManualTask(mutableListOf(), "slow"))
        slow.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertFalse(slow.isFinished)
        // At 2900 ms the 3000 ms deadline has not passed; 200 ms more passes it, and the task ends
        // with an error whose id is "timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(slow.isTimeout)
        assertEquals("timeout", slow.error?.id)
    }
}
