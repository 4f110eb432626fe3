/*
 * Holds the id of the toolbar's home (up) button, taken from the Android platform.
 */
package menu

object MenuIds {
    val home = android.R.id.home
}
