/*
 * Previews the photo's mask bitmap turned by the landscape manifest's default-view rotation, and
 * lets the user rotate it in 90-degree steps. Each rotation edits a copy of the manifest, writes
 * it back through landscapeInfo and redraws the preview scaled to fit the ImageView. Next and the
 * menu either navigate to the rotate screen or mark the landscape edited and reload it. When the
 * landscape update arrives, the edited flag decides between completing and cancelling the view
 * model.
 */
package app.rotate

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import i18n.Strings
import menu.MenuIds
import navigation.Navigation
import photo.PhotoData
import yo.app.R

class RotateFragment : PhotoDataFragment("RotateFragment") {

    /**
     * Rotated copy shown in the preview, or null when the rotation is 0; this fragment owns it and
     * recycles it.
     */
    private var rotatedBitmap: Bitmap? = null

    private var edited = false

    /**
     * Stays -1 until onCreate reads the current configuration, so the first real change is
     * compared with a known value.
     */
    private var orientation = -1

    private val imageView: ImageView?
        get() = view?.findViewById<ImageView>(R.id.image)

    protected override fun onLandscapeUpdated() {
        // The view model completes when isFinishOnExit is set or the user pressed Next or Home
        // (edited), and is cancelled otherwise.
        if (isFinishOnExit || edited) {
            viewModel.complete()
        } else {
            viewModel.cancel()
        }
        super.onLandscapeUpdated()
    }

    override fun needsLandscapeData(): Boolean = false

    override fun getTitle(): String = Strings.get("New landscape")

    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) return true
        // A camera photo with a source asks before leaving, and the dialog consumes the back press
        // by returning true.
        if (photoData?.hasSource() == true && settings.getBoolean("extra_is_camera_photo", false)) {
            showDiscardDialog()
            return true
        }
        return saveIfPossible()
    }

    private fun saveIfPossible(): Boolean {
        // Returns false so the back press falls through when saving on exit is off or nothing
        // changed.
        if (!isSaveOnExit || !isUpdated) return false

        loadLandscape(true)
        return true
    }

    private fun showDiscardDialog() {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Strings.get("Warning"))
        builder.setMessage(Strings.get("Your changes will be lost"))
        // OK tries to save first and cancels the view model only when there is nothing to save.
        // Cancel just closes the dialog, and setCancelable(false) forces one of the two choices.
        builder.setPositiveButton("OK") { dialog, which ->
            if (!saveIfPossible()) {
                viewModel.cancel()
            }
        }
        builder.setNegativeButton(Strings.get("Cancel")) { dialog, which ->
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        updatePreview()
        super.onPhotoDataLoaded(photoData)
    }

    private fun updatePreview() {
        val deviceDefaultView = landscapeInfo.manifest.defaultView
        val image: ImageView? = imageView
        if (image != null) {
            var bitmap = checkNotNull(photoData?.maskBitmap)
//            Далее показываем уже готовое изображение
            image.scaleType = ImageView.ScaleType.MATRIX
            val rotation = deviceDefaultView.rotation
            val matrix = Matrix()
            val currentBitmap = rotatedBitmap

            // Frees the previous rotated copy before it is replaced, but skips it when it is the
            // mask bitmap, so the source stays usable.
            if (currentBitmap != null && bitmap != currentBitmap) {
                currentBitmap.recycle()
            }

            rotatedBitmap = null
            if (rotation != 0) {
                val rotateMatrix = Matrix()
                rotateMatrix.setRotate(rotation.toFloat())
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotateMatrix, false)
                image.setImageBitmap(rotatedBitmap)
                bitmap = checkNotNull(rotatedBitmap)
            } else {
                image.setImageBitmap(bitmap)
            }

            val bw = bitmap.width
            val bh = bitmap.height
            // Example: a 1000x800 bitmap in a 1080x1920 view fits the width, with scale 1.08 and
            // translateY (1920-864)/2 = 528. In a 1920x1080 view the branch below uses scale
            // 1080/800 = 1.35 and translateX (1920-1350)/2 = 285.
            var scale = image.width.toFloat() / bw
            var translateX: Float
            var translateY = (image.height - bh * scale) / 2

//            fit to the view width, or to its height for portrait photos and wide views
            translateX = 0f

            if (bh > bw || image.width > image.height) {
                scale = image.height.toFloat() / bh
                translateX = (image.width - bw * scale) / 2
                translateY = 0f
            }

            matrix.setScale(scale, scale)
            matrix.postTranslate(translateX, translateY)

            image.imageMatrix = matrix
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newOrientation: Int = newConfig.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation
            onOrientationChanged()
        }
    }

    private fun onOrientationChanged() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)

        orientation = resources.configuration.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val content = inflater.inflate(R.layout.rotate_fragment, container, false)

        // Left passes 0 for -90 degrees, and right passes 1 for +90 degrees.
        content.findViewById<View>(R.id.rotate_left).setOnClickListener(View.OnClickListener { v -> rotateBy(0) })
        content.findViewById<View>(R.id.rotate_right).setOnClickListener(View.OnClickListener { v -> rotateBy(1) })
        val nextButton: Button = content.findViewById(R.id.button)
        nextButton.setOnClickListener(View.OnClickListener { v ->
            val photoData = photoData
            if (photoData != null) {
                // Photos with a source go to the rotate screen, and others are marked edited and
                // the landscape is reloaded. Nothing happens before photo data is loaded.
                if (photoData.hasSource()) {
                    navigateRotate()
                } else {
                    markEdited()
                }
            }
        })
        nextButton.setText(Strings.get("Next"))
        return content
    }

    private fun markEdited() {
        edited = true
        loadLandscape(true)
    }

    private fun rotateBy(direction: Int) {
        val degrees = if (direction == 0) -90 else if (direction == 1) 90 else 0

        // Edits a copy and assigns it back, so landscapeInfo holds the new manifest before
        // apply(). Horizon level and display-mode parameters are reset on every rotation.
        val manifest = landscapeInfo.manifest.copy()

        val deviceView = manifest.defaultView
        deviceView.rotate(degrees)
        deviceView.resetHorizonLevel()

        manifest.resetDisplayModeParams()

        landscapeInfo.manifest = manifest
        landscapeInfo.apply()
        updatePreview()
    }

    private fun navigateRotate() {
        viewModel.navigate(Navigation.ROTATE)
    }

    override fun onDestroyView() {
        // Same ownership rule as in updatePreview: the mask bitmap belongs to the photo data and
        // is not recycled here.
        if ((rotatedBitmap != null) && (rotatedBitmap != photoData?.maskBitmap)) (rotatedBitmap as Bitmap).recycle()
        rotatedBitmap = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.forward) {
            navigateRotate()
            true
        } else if (item.itemId == MenuIds.home) {
            markEdited()
            true
        } else {
            false
        }
    }


    companion object
}
