package app.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

/**
 * Saves pictures of the landscape, such as a store page shows, to store_shots/ in the app's files.
 */
class StoreShotsController(private val view: View) {
    fun save(): File {
        // At least 1 by 1, since createBitmap throws on a zero width or height, as before the view
        // is laid out.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File(view.context.filesDir, "store_shots").apply { mkdirs() }
        // Numbered by the files already present: with 3 in the folder the next is shot_4.png.
        val file = File(dir, "shot_${dir.list()!!.size + 1}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
