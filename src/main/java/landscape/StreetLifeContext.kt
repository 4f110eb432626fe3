package landscape

import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.moment.MomentModel
import java.util.Calendar
import java.util.TimeZone

/** The landscape's own time, in ms, moved on by the frames of what plays in it; onTick hears each step. */
class LandscapeClock {
    var time = 0f
        private set
    val onTick = Signal()

    fun advance(deltaMs: Long) {
        // A Float holds whole milliseconds only up to 2^24 ms, about 4.7 hours. Past that, small
        // steps are rounded.
        time += deltaMs
        onTick.dispatch(deltaMs)
    }
}

/** The landscape's stage as its parts reach it: its clock. */
class LandscapeStage {
    val clock = LandscapeClock()
}

/** The local day of the moment: its day of the year, and the location's notable dates. */
class LandscapeCalendar(private val model: MomentModel) {
    fun getDayOfYear(): Int = local().get(Calendar.DAY_OF_YEAR)

    fun isNotableDate(kind: Int): Boolean = model.location.info?.isNotableDate(getDayOfYear(), kind) == true

    internal fun local(): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = model.moment.getLocalTime() }
}

/** The New Year holiday: from 20 December to 10 January, local time. onActiveChange tells when it begins or ends. */
class Holiday(private val calendar: LandscapeCalendar) {
    val onActiveChange = Signal()
    private var active = false

    fun isActive(): Boolean = active

    fun update() {
        val c = calendar.local()
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // Both ends count: 20 December and 10 January are in the holiday.
        val value = month == Calendar.DECEMBER && day >= 20 || month == Calendar.JANUARY && day <= 10
        // The signal fires only when the state flips, not on every update.
        if (value == active) return
        active = value
        onActiveChange.dispatch(value)
    }
}

/** How many people the landscape shows. */
class CrowdStats {
    var menCount = 0
        private set

    fun setMenCount(value: Int) {
        menCount = value
    }
}
