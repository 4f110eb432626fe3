package seating

import app.street.man.Man

/** A seat of a bench, with the man on it. */
class Seat(val index: Int, private val x: Float) {
    var man: Man? = null

    fun centerX(): Float = x
}

/** Seats (a bench, a café terrace) that men may take. */
class Seating(val seats: List<Seat>, private val occupancyChance: Float) {
    fun isAvailable(): Boolean = true
    fun getSeatCount(): Int = seats.size
    fun getOccupancyChance(): Float = occupancyChance
    fun hasFreeSeat(): Boolean = seats.any { it.man == null }

    fun takeSeat(man: Man, index: Int): Seat? {
        val seat = seats.getOrNull(index)?.takeIf { it.man == null } ?: return null
        seat.man = man
        return seat
    }
}
