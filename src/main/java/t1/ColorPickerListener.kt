package t1

/**
 * Listener of a colour-picker dialog: onColorPicked when a colour is picked, onDialogDismissed when
 * the dialog is dismissed; id is the dialog's id.
 */
interface ColorPickerListener {
    fun onDialogDismissed(id: Int)

    fun onColorPicked(id: Int, color: Int)
}
