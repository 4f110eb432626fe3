/*
 * Sets a popup window's elevation through its elevation property.
 */
package ui

import android.widget.PopupWindow

object ViewUtils {
    fun setElevation(popup: PopupWindow, elevation: Float) {
        popup.elevation = elevation
    }
}
