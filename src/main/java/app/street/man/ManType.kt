package app.street.man

/** The kinds of men (Man.type). */
object ManType {
    /**
     * These values are ids, not a range. A Man starts as NORMAL.
     */
    const val NORMAL = 1
    const val BIKER = 7
    const val MOROZ = 8
    const val CLAUS = 9
}
