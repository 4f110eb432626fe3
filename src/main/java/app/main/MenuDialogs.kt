/*
 * Small dialog controllers behind the menu, each building an AlertDialog when show is called.
 * DebugMenuController and SurpriseMenuController build on the activity of an
 * OverflowMenuController. FiveStarDialogController builds on a MainFragment and calls its
 * openStoreRate.
 */
package app.main

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.debug.DebugFlags
import app.debug.Log
import yo.lib.mp.model.YoModel

/** The debug switches. */
class DebugMenuController(private val controller: OverflowMenuController) {
    fun show() {
        val names = arrayOf("Debug log", "Strict mode")
        // The checked states are read from the current switches each time show runs, so the boxes
        // match the present settings.
        val checked = booleanArrayOf(Log.debugEnabled, DebugFlags.isStrictMode)
        AlertDialog.Builder(controller.activity).setTitle("Debug")
            .setMultiChoiceItems(names, checked) { _, which, on ->
                if (which == 0) Log.debugEnabled = on else DebugFlags.isStrictMode = on
            }
            .setPositiveButton(android.R.string.ok, null).show()
    }
}

/** The surprise: a landscape of the app's, another at each start. */
class SurpriseMenuController(private val controller: OverflowMenuController) {
    fun show() {
        AlertDialog.Builder(controller.activity).setTitle("Surprise")
            .setMessage("Show a landscape picked at random?")
            .setPositiveButton(android.R.string.ok) { _, _ -> YoModel.landscapeManager.defaultLandscapeId = "#random" }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
}

/** A dialog with a title and a message. */
open class MessageDialogController(private val context: Context, private val title: String, private val message: String) {
    open fun show() {
        AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}

/** Asks for five stars, on the app's page of the store. */
class FiveStarDialogController(private val fragment: MainFragment) {
    fun show() {
        AlertDialog.Builder(fragment.requireContext()).setTitle("Rate").setMessage("Do you like the app? Give it five stars.")
            .setPositiveButton("Rate") { _, _ -> fragment.openStoreRate() }
            .setNegativeButton("Later", null).show()
    }
}
