package wind

import core.Feedback
import landscape.LandscapeContext

/**
 * The wind of the landscape: the weather's wind speed, gusting up and down in time while the
 * landscape plays. Paused, the wind stands still.
 */
class WindModel {
    private lateinit var context: LandscapeContext
    private var run = 0
    /** Play time, ms. */
    var timeMs = 0L
        private set
    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            // A new run number makes the previous tick chain stop at its next step.
            run++
            if (value) tick(run)
        }

    fun init(context: LandscapeContext) {
        this.context = context
    }

    /** m/s: the weather's wind with a gust of up to a quarter of it. */
    val speed: Float
        get() = context.getWindSpeed() * (1f + 0.25f * Math.sin(timeMs / 3000.0).toFloat())

    private fun tick(current: Int) {
        Feedback.getThreadController().postDelayed(STEP_MS) {
            // Ends a chain from an earlier run, so turning play off and on never doubles the
            // ticking.
            if (current != run) return@postDelayed
            timeMs += STEP_MS
            tick(current)
        }
    }

    fun dispose() {
        isPlay = false
    }

    private companion object {
        const val STEP_MS = 100L
    }
}
