/*
 * Plain JUnit tests of ScriptSequence with two WaitScript(100) children, ticked by hand: they run
 * one after the other, and cancel stops the running one and the rest.
 */
package scripting

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import script.WaitScript

class ScriptSequenceTest {
    @Test
    fun runsScriptsInOrder() {
        val first = WaitScript(100)
        val second = WaitScript(100)
        val sequence = ScriptSequence().apply { add(first); add(second) }
        sequence.start()
        sequence.tick(100)
        // Ticking 100 ms finishes the first wait and starts the second.
        assertTrue(second.isRunning)
        sequence.tick(100)
        assertFalse(sequence.isRunning)
        assertTrue(sequence.isSuccess())
    }

    @Test
    fun cancelStopsTheRunningScriptAndTheRest() {
        val first = WaitScript(100)
        val second = WaitScript(100)
        val sequence = ScriptSequence().apply { add(first); add(second) }
        sequence.start()
        sequence.cancel()
        // Cancelling marks the running first script as cancelled; the second never runs and the
        // sequence does not succeed.
        assertTrue(first.isCancelled)
        assertFalse(second.isRunning || sequence.isSuccess())
    }
}
