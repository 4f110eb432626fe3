/*
 * Formats an int as plain decimal digits, with no grouping.
 */
package app.text

fun formatInt(value: Int): String = value.toString()
