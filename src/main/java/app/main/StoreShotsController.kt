package app.main

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/**
 * Saves pictures of the home screen, such as a store page shows, to store_shots/ in the app's files.
 */
class StoreShotsController(private val activity: Activity) {
    fun save(): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val dir = File(activity.filesDir, "store_shots").apply { mkdirs() }
        val file = File(dir, "shot_${dir.list()!!.size + 1}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
