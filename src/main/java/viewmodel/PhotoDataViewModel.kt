package viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import messages.ToastMessage
import photo.PhotoData
import photo.horizon.HorizonLevelLoader
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The sky-eraser wizard's state, shared by its steps: the photo data, the saving of the landscape,
 * and where the wizard goes next.
 */
class PhotoDataViewModel : ViewModel() {
    class LandscapeHolder {
        var isNewLandscape = false
    }

    @JvmField
    val landscapeHolder = LandscapeHolder()

    /** Dispatches true while the landscape is being saved, then false. */
    @JvmField
    val landscapeEvents = Signal()

    @JvmField
    var errorCallback: ((ToastMessage) -> Unit)? = null

    /** Called with true once the landscape is saved. */
    @JvmField
    var updateCallback: ((Boolean) -> Unit)? = null

    @JvmField
    var retryCallback: (() -> Unit)? = null

    /** Dispatches the step (a Navigation value) that is done. */
    val navigationEvents = Signal()

    /** Dispatches true when the wizard completes, false when it is cancelled. */
    val finishEvents = Signal()

    var photoData: PhotoData? = null

    fun navigate(step: Int) {
        navigationEvents.dispatch(step)
    }

    fun complete() {
        finishEvents.dispatch(true)
    }

    fun cancel() {
        finishEvents.dispatch(false)
    }

    /**
     * Saves the landscape into its folder: manifest.json and, once, photo.png. A horizon level that
     * is not set is first detected from the mask.
     */
    fun saveLandscape() {
        // Throws at once if photoData or its landscape info is missing.
        val data = checkNotNull(photoData)
        val info = checkNotNull(data.landscapeInfo)
        // True goes out before any work; save sends false on success and on failure alike.
        landscapeEvents.dispatch(true)
        if (info.manifest.defaultView.isHorizonLevelSet) {
            save(data)
            return
        }
        val loader = HorizonLevelLoader(data)
        // The save waits for the horizon level to be detected.
        loader.onFinishCallback = Task.Callback { save(data) }
        loader.start()
    }

    private fun save(data: PhotoData) {
        val info = checkNotNull(data.landscapeInfo)
        val dir = File(checkNotNull(info.getLocalPath()))
        // Any failure while writing is caught. The manifest is rewritten on every save, the photo
        // only when missing, so a re-save keeps the first photo.
        val saved = runCatching {
            dir.mkdirs()
            File(dir, "manifest.json").writeText(checkNotNull(info.manifest.serializeToString()))
            val photo = File(dir, "photo.png")
            if (!photo.exists()) {
                // PNG is lossless; the quality of 100 is ignored for it.
                photo.outputStream().use { checkNotNull(data.photoBitmap).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        // Sent before the callbacks so listeners stop waiting in either case.
        landscapeEvents.dispatch(false)
        if (saved.isFailure) {
            // On failure no id is added and updateCallback is not called.
            errorCallback?.invoke(ToastMessage("Error", 1))
            return
        }
        landscapeHolder.isNewLandscape = data.hasSource()
        YoModel.landscapeRepo.addLandscapeId(info.getId())
        updateCallback?.invoke(true)
    }
}
