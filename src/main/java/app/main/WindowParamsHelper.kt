/*
 * Sets the display cutout mode only from API 28 (P), where the field exists; on earlier levels it
 * does nothing.
 */
package app.main

import android.os.Build
import android.view.WindowManager

object WindowParamsHelper {
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = mode
        }
    }
}
