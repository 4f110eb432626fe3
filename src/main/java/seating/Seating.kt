package seating

import app.street.man.Man
import app.welrivex.Rect

/** A seat of a bench (at its x and depth), with the man on it or bound for it. */
class Seat(val index: Int, private val x: Float, val z: Float = Float.NaN, val bench: SeatBench? = null) {
    var man: Man? = null

    /**
     * The x as given. A seat made with only an index and x has z NaN and no bench.
     */
    fun centerX(): Float = x
}

/** Seats (a bench, a café terrace) that men may take. */
class Seating(val seats: List<Seat>, private val occupancyChance: Float) {
    fun isAvailable(): Boolean = true
    fun getSeatCount(): Int = seats.size
    fun getOccupancyChance(): Float = occupancyChance
    fun hasFreeSeat(): Boolean = seats.any { it.man == null }

    fun takeSeat(man: Man, index: Int): Seat? {
        // An index out of range, or a taken seat, gives null and leaves the seat as it was.
        val seat = seats.getOrNull(index)?.takeIf { it.man == null } ?: return null
        seat.man = man
        return seat
    }
}

/** A bench at depth z with its seats; the listener hears each man who sits down. */
class SeatBench(val z: Float, seatXs: List<Float>) {
    interface SeatListener {
        fun onSeat(seat: Seat, man: Man)
    }

    var listener: SeatListener? = null
    /** How many times a man sat down. */
    var sitCount = 0
        private set
    val seats = seatXs.mapIndexed { i, x -> Seat(i, x, z, this) }
    private var enabled = true

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun hasFreeSeat(): Boolean = seats.any { it.man == null }

    /** A free seat, kept for the man; null when all are taken. */
    fun findFreeSeat(man: Man): Seat? = seats.firstOrNull { it.man == null }?.also { it.man = man }

    /** The man sat down on the seat. */
    fun seated(seat: Seat, man: Man) {
        // Sets both links, so the seat and the man point at each other even if the seat was not
        // kept through findFreeSeat.
        seat.man = man
        man.seat = seat
        // Counts every call, so the same man sitting twice counts twice.
        sitCount++
        listener?.onSeat(seat, man)
    }
}

/** The point of a route where the man sits down on the seat. */
class SeatAction(val owner: Any?, val seat: Seat) : Rect() {
    init {
        // z is NaN for a seat made without a depth.
        x = seat.centerX()
        z = seat.z
    }
}
