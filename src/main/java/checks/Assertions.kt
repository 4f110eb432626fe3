/*
 * Throws IllegalStateException with the message whenever the given value is true.
 */
package checks

object Assertions {
    fun assertFalse(value: Boolean, message: String) {
        check(!value) { message }
    }
}
