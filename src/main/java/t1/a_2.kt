package t1

/**
 * Listener of a colour-picker dialog: e when a colour is picked, d when the dialog is dismissed;
 * id is the dialog's id.
 */
interface a_2 {
    fun d(id: Int)

    fun e(id: Int, value: Int)
}
