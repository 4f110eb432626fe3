/*
 * Builds the home screen around a LandscapeView and its MainWindow, and routes the overflow menu's
 * actions to dialogs, activities and intents. onCreateView must run first: it makes win, which
 * every other method reads. onViewCreated subscribes one listener to the landscape manager and the
 * main location and loads once. onDestroyView removes both subscriptions and disposes of win.
 */
package app.main

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import wallpaper.LandscapeWallpaperService
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.location.ui.LocationSearchActivity
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.LandscapeView
import yo.lib.mp.window.MainWindow

/**
 * The home screen: the landscape view showing the landscape of the selected location, at the home
 * location's moment and weather. It loads again when the landscape or the location changes, and
 * plays while the fragment is resumed.
 */
open class MainFragment : BaseMainFragment() {
    /**
     * Assigned only in onCreateView; reading it earlier throws, so every helper below assumes the
     * view has been created.
     */
    lateinit var win: MainWindow
        private set
    /**
     * One listener instance serves both sources, so the very same object can be removed from each
     * in onDestroyView.
     */
    private val changeListener = EventListener<Any?> { reload() }
    /**
     * Created on the first tap of the overflow button and reused for later taps; null until then.
     */
    private var overflowMenu: OverflowMenuController? = null
    val fiveStarDialogController by lazy { FiveStarDialogController(this) }
    /**
     * The landscape id is read once, when the controller is first used, and stays in its message
     * after any later reload.
     */
    val testController by lazy { MessageDialogController(requireContext(), "Test", "Landscape ${win.updater.landscapeId}") }

    /** The city of the location on the home screen. */
    val mainLocationInfo: LocationInfo?
        get() = YoModel.mainLocation.info

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LandscapeView(requireContext())
        win = MainWindow(view)
        val root = inflater.inflate(R.layout.main_fragment, container, false) as FrameLayout
        // Index 0 puts the landscape beneath the layout's own views, such as the overflow button.
        root.addView(view, 0)
        root.findViewById<View>(R.id.overflow_button)!!.setOnClickListener {
            val menu = overflowMenu ?: OverflowMenuController(this).also { overflowMenu = it }
            menu.open()
        }
        return root
    }

    /** Back closes the landscape editor when it is open. */
    override fun handleBack(): Boolean {
        // With no editor open, the press is left for the activity to handle.
        if (win.editor == null) return false
        win.closeLandscapeEditor()
        return true
    }

    /** Draws the landscape behind the system bars again, as the activity started it. */
    fun updateSystemUiVisibility() {
        // Assigning the value replaces every earlier flag, so any other visibility flags set on
        // the decor view are dropped.
        @Suppress("DEPRECATION")
        requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    fun openLocationSearch() {
        startActivity(Intent(requireContext(), LocationSearchActivity::class.java))
    }

    /** The weather of the home screen's location, and a new load of it. */
    fun openWeatherDialog() {
        val weather = YoModel.mainMoment.weather
        val text = "Temperature ${weather.temperature.safeValue}°, feels like ${weather.feelsLikeTemperature.safeValue}°\n" +
            "Sky ${weather.sky.clouds}, wind ${weather.wind.speed.safeValue} m/s"
        AlertDialog.Builder(requireContext()).setTitle(mainLocationInfo?.name).setMessage(text)
            .setPositiveButton("Update") { _, _ -> win.updater.refresh() }.setNegativeButton(android.R.string.cancel, null).show()
    }

    fun openReportWeatherDialog() {
        // Each item ends in the same thank-you toast; the index of the choice is not read.
        AlertDialog.Builder(requireContext()).setTitle("Report weather")
            .setItems(arrayOf("Clear", "Cloudy", "Rain", "Snow")) { _, _ -> Toast.makeText(requireContext(), "Thank you", Toast.LENGTH_SHORT).show() }
            .show()
    }

    fun openOptionsActivity() {
        startActivity(Intent(requireContext(), OptionsActivity::class.java))
    }

    fun openHelp() {
        MessageDialogController(requireContext(), "Help", "The landscape shows the weather of your location. Tap Menu for more.").show()
    }

    fun openStoreRate() {
        try {
            // The market: scheme needs an app that handles it; without one, startActivity throws
            // ActivityNotFoundException, which becomes a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().packageName)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "No app store", Toast.LENGTH_SHORT).show()
        }
    }

    fun openWallpaperPicker() {
        // The extra names this app's wallpaper service, so the system picker opens on it rather
        // than on its list.
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(requireContext(), LandscapeWallpaperService::class.java))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "No wallpaper picker", Toast.LENGTH_SHORT).show()
        }
    }

    /** Shares the weather of the home screen's location. */
    fun shareWeather() {
        // When mainLocationInfo is null, the string template writes the word null in place of the
        // name.
        val text = "${mainLocationInfo?.name}: ${YoModel.mainMoment.weather.temperature.safeValue}°"
        // A null chooser title leaves the system's default heading.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The subscriptions are made before the first reload, and win already exists from
        // onCreateView when either listener fires.
        YoModel.landscapeManager.onChange.add(changeListener)
        YoModel.mainLocation.onChange.add(changeListener)
        reload()
    }

    /** Loads the selected landscape anew, in place of the one on screen. */
    private fun reload() {
        // The id comes resolved from the landscape manager, and the moment is always the main one.
        val id = YoModel.landscapeManager.resolveSelectedLandscapeId()
        win.updater.load(id, YoModel.mainMoment)
    }

    override fun onResume() {
        super.onResume()
        win.setPlay(true)
    }

    override fun onPause() {
        // Playback stops before super.onPause, the reverse of onResume's order.
        win.setPlay(false)
        super.onPause()
    }

    override fun onDestroyView() {
        // Stops the overflow menu's listening, if the menu was ever made.
        overflowMenu?.stopListening()
        YoModel.landscapeManager.onChange.remove(changeListener)
        YoModel.mainLocation.onChange.remove(changeListener)
        // The window is disposed only after both listeners are removed, so no change can reload
        // into a disposed window.
        win.dispose()
        super.onDestroyView()
    }
}
