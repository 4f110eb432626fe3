/*
 * Schedules ten snapshots of the window's view at 100 ms steps on the thread controller and writes
 * each as a PNG. run returns at once, before any frame exists.
 */
package app.main

import android.graphics.Bitmap
import android.graphics.Canvas
import core.Feedback
import yo.lib.mp.window.MainWindow
import java.io.File

/**
 * Records a second of the landscape as ten frames, video_capture/frame_1.png to frame_10.png in the
 * app's files.
 */
class VideoCaptureTask(private val win: MainWindow) : Runnable {
    override fun run() {
        val dir = File(win.view.context.filesDir, "video_capture").apply { mkdirs() }
        for (frame in 1..FRAMES) {
            // Frame n runs n × 100 ms after run, so frame 10 lands at 1000 ms; each frame reads
            // win.view anew.
            Feedback.getThreadController().postDelayed(frame * 100L) {
                val view = win.view
                val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(dir, "frame_$frame.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    companion object {
        const val FRAMES = 10
    }
}
