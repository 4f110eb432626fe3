/*
 * Plays a 10 ms one-shot vibration at the default amplitude through the host's vibrator service,
 * skipping devices without a vibrator.
 */
package core

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import yo.host.Host

/** A short buzz that answers a tap. */
object Haptics {
    fun play() {
        val vibrator = Host.getInstance().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
