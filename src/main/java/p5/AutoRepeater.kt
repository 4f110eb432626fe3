package p5

import core.Feedback

/**
 * Repeats an action while enabled, waiting longer each time: 10 s, 20 s, 40 s … up to 10 minutes.
 */
class AutoRepeater(private val action: () -> Unit) {
    var counter = 0
        private set
    private var run = 0

    fun setEnabled(value: Boolean) {
        // Bumping run voids every callback posted earlier, so toggling on and off never stacks
        // repeats.
        val current = ++run
        if (!value) {
            counter = 0
            return
        }
        // 10 s shifted left by counter, capped at shift 6 (640 s), then at 600 s. For example,
        // counter 3 gives 80 s.
        Feedback.getThreadController().postDelayed(minOf(10000L shl minOf(counter, 6), 600000L)) {
            if (current == run) {
                counter++
                action()
            }
        }
    }
}
