package time

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Times are ms since 1970. A "local" time is the GMT time shifted by the time-zone offset, so that
 * its GMT calendar fields are the local ones. 0 means unset.
 */
object TimeUtils {
    const val DAY_MS = 86400000L
    private const val GMT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    fun isUnset(time: Long): Boolean = time == 0L

    /**
     * Same as isUnset: 0 stands for both.
     */
    fun isUndefined(time: Long): Boolean = isUnset(time)

    /** The hour of the day (0..23) of a time, read in GMT (so of a local time, the local hour). */
    fun getHour(time: Long): Int = field(time, Calendar.HOUR_OF_DAY)

    fun now(): Long = System.currentTimeMillis()

    /** Local time now. */
    fun currentDate(): Long = now() + (timezoneOffset() * 3600000).toLong()

    /** Whole days from b to a: negative when a lies before b. */
    fun daysBetween(a: Long, b: Long): Long = (a - b) / DAY_MS

    /** The time-zone offset of this device now, in hours. */
    fun timezoneOffset(): Float = TimeZone.getDefault().getOffset(now()) / 3600000f

    /**
     * floorDiv sends times before 1970 to the earlier midnight: -1 gives -86400000. On a local
     * time this is local midnight.
     */
    fun startOfDay(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    /**
     * Undoes the shift of currentDate; the offset is in hours, so 3.5 subtracts 12600000 ms.
     */
    fun localToGmt(time: Long, timeZoneOffset: Float): Long = time - (timeZoneOffset * 3600000).toLong()

    /** Today's day of the year (1-based) in the given time zone, as an offset in hours. */
    fun dayOfYear(timeZone: Float): Int = field(now() + (timeZone * 3600000).toLong(), Calendar.DAY_OF_YEAR)

    fun year(time: Long): Int = field(time, Calendar.YEAR)

    /** 1 for January. */
    fun month(time: Long): Int = field(time, Calendar.MONTH) + 1

    /**
     * Null gives 0 (unset); malformed text throws ParseException.
     */
    fun parseGmt(text: String?): Long = if (text == null) 0L else parse(text)

    /**
     * 0 gives null, the reverse of parseGmt.
     */
    fun formatGmt(time: Long): String? = if (isUnset(time)) null else format(time)

    fun parse(text: String): Long = gmtFormat().parse(text)!!.time

    fun format(time: Long): String = gmtFormat().format(time)

    /**
     * Read in GMT so that a local time yields its local fields.
     */
    private fun field(time: Long, field: Int): Int =
        Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = time }.get(field)

    /**
     * A new format per call, since SimpleDateFormat keeps parse state; Locale.US keeps digits
     * ASCII.
     */
    private fun gmtFormat() = SimpleDateFormat(GMT_PATTERN, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
}
