/*
 * An error with an id and a message, printed as id: message.
 */
package rs.lib.mp

open class RsError(val id: String, val message: String) {
    override fun toString(): String = "$id: $message"
}
