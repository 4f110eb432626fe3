package yo.skyeraser.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.rotate.PhotoDataFragment
import app.rotate.RotateFragment
import app.rotate.SettingsStore
import core.Feedback
import data.SkyEraserDataHolder
import navigation.Navigation
import photo.PhotoData
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.ThreadTask
import ui.BaseActivity
import viewmodel.PhotoDataViewModel
import yo.app.R
import yo.host.Host
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.ui.view.ProgressView
import java.io.File
import java.io.FileNotFoundException

/**
 * The sky eraser: turns a photo into a landscape, or edits a landscape made so. The intent's data
 * is a photo, or a landscape folder (holding manifest.json and photo.png). Its boolean extras seed
 * the settings, and the settings go back in the result, whose data is the landscape folder.
 */
class SkyEraserActivity : BaseActivity(Host.getInstance().activityConfig, R.id.sky_eraser_content),
    SkyEraserDataHolder, SettingsStore {
    private lateinit var progressView: ProgressView
    private lateinit var viewModel: PhotoDataViewModel
    private var photoData: PhotoData? = null
    private val settings = Bundle()

    // Rotation is the wizard's only step here, so when it is done the landscape is saved.
    private val onNavigation = EventListener<Any?> { if (it == Navigation.ROTATE) viewModel.saveLandscape() }

    /**
     * The result always carries the settings. The folder goes in as data only when completed is
     * exactly true and a local path is known; any other value, null included, is a cancel.
     */
    private val onFinish = EventListener<Any?> { completed ->
        val result = Intent().putExtras(settings)
        val path = photoData?.landscapeInfo?.getLocalPath()
        if (completed == true && path != null) result.data = Uri.fromFile(File(path))
        setResult(if (completed == true) RESULT_OK else RESULT_CANCELED, result)
        finish()
    }

    override fun doCreate(bundle: Bundle?) {
        setContentView(R.layout.sky_eraser_activity)
        progressView = findViewById(R.id.progress)
        // The intent's extras seed the settings, so the result returns the caller's extras
        // together with whatever the steps changed.
        intent.extras?.let { settings.putAll(it) }
        viewModel = ViewModelProvider(this).get(PhotoDataViewModel::class.java)
        viewModel.navigationEvents.add(onNavigation)
        viewModel.finishEvents.add(onFinish)
    }

    override fun doCreateFragment(bundle: Bundle?): Fragment {
        val fragment = RotateFragment()
        fragment.arguments = Bundle().apply {
            putBoolean("arg_save_on_exit", true)
            putBoolean("arg_finish_on_exit", true)
        }
        return fragment
    }

    /**
     * The ViewModel from ViewModelProvider can outlive this activity, so the listeners are removed
     * here; left in place, a destroyed activity would keep getting events.
     */
    override fun doDestroy() {
        viewModel.navigationEvents.remove(onNavigation)
        viewModel.finishEvents.remove(onFinish)
    }

    fun getProgressView(): ProgressView = progressView

    override fun getData(): PhotoData? = photoData

    override fun loadData(landscapeSourceOrder: Int, needsLandscapeData: Boolean, callback: SkyEraserDataHolder.Callback) {
        // There must be intent data: checkNotNull throws IllegalStateException without it.
        val uri = checkNotNull(intent.data)
        val task = object : ThreadTask(Feedback.getTaskQueue()) {
            var data: PhotoData? = null

            override fun doRun() {
                data = readPhotoData(uri)
            }
        }
        task.onFinishCallback = Task.Callback {
            val data = task.data
            // A photo that cannot be read cancels through the view model, and the callback is
            // never called.
            if (data == null) {
                viewModel.cancel()
                return@Callback
            }
            photoData = data
            viewModel.photoData = data
            // The preview is fitted to its view, so the data goes to the step once the views have their sizes.
            val content = findViewById<View>(R.id.sky_eraser_content)
            if (content.isLaidOut) {
                callback.onLoaded(data)
            } else {
                content.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removed first, so the callback runs once although layout happens again
                        // and again.
                        view.removeOnLayoutChangeListener(this)
                        callback.onLoaded(data)
                    }
                })
            }
        }
        task.start()
    }

    private fun readPhotoData(uri: Uri): PhotoData? {
        // Only a file uri can name a landscape folder; any other scheme is always read as a photo
        // through the content resolver.
        val folder = if (uri.scheme == "file") File(checkNotNull(uri.path)) else null
        val data: PhotoData
        val photo: Bitmap?
        if (folder != null && File(folder, "manifest.json").isFile) {
            val info = LandscapeInfo("file://" + folder.path)
            info.setLocalPath(folder.path)
            info.manifest.deserialize(File(folder, "manifest.json").readText())
            data = PhotoData(info, null as Uri?)
            photo = File(folder, "photo.png").inputStream().use { BitmapFactory.decodeStream(it) }
        } else {
            val storage = YoStorage.getLandscapeStorageAccess() as LandscapeStorage
            // A new landscape gets its own folder, named photo- followed by the current time in
            // milliseconds.
            val target = File(storage.dir, "photo-" + System.currentTimeMillis())
            val info = LandscapeInfo("file://" + target.path)
            info.setLocalPath(target.path)
            data = PhotoData(info, uri)
            photo = try {
                // A provider may return a null stream; that also leaves the photo null and cancels
                // the load.
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: FileNotFoundException) {
                null
            }
        }
        if (photo == null) return null
        // decodeStream without options decodes at full size, so the sample size is 1.
        data.sampleSize = 1
        data.photoBitmap = photo
        // No mask is drawn yet: the mask starts as the photo itself.
        data.maskBitmap = photo.copy(Bitmap.Config.ARGB_8888, true)
        return data
    }

    override fun getBoolean(key: String, deflt: Boolean): Boolean = settings.getBoolean(key, deflt)

    override fun setBoolean(key: String, value: Boolean) {
        settings.putBoolean(key, value)
    }

    @Deprecated("Back goes through the current step first.")
    override fun onBackPressed() {
        val fragment = getCurrentFragment()
        // The current step gets back first; the activity goes back only when the step does not
        // take it.
        if (fragment is PhotoDataFragment && fragment.onBackPressed()) return
        super.onBackPressed()
    }
}
