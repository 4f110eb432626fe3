package app.util

/**
 * Direction helpers: 1 is left, 2 is right.
 */
object NumberUtil {
    /** -1 for left, +1 for right. */
    fun directionSign(direction: Int): Int = if (direction == 1) -1 else 1

    /**
     * Any direction other than 1 counts as right.
     */
    fun sign(direction: Int): Int = directionSign(direction)

    /**
     * Any value other than 1 gives 1, so 0 and 2 both flip to left.
     */
    fun oppositeDirection(direction: Int): Int = if (direction == 1) 2 else 1

    fun flipDirection(direction: Int): Int = oppositeDirection(direction)

    fun reverseDirection(direction: Int): Int = oppositeDirection(direction)
}
