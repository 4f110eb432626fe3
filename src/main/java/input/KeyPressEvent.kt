/*
 * Pairs a platform key event with a separately given down time.
 */
package input

import android.view.KeyEvent

class KeyPressEvent(val event: KeyEvent, val downTime: Long)
