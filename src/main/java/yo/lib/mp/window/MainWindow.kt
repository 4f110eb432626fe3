package yo.lib.mp.window

import android.util.DisplayMetrics
import app.main.RadarController
import app.main.StoreShotsController
import assets.Assets
import display.LandscapeScreen
import landscape.LandscapeContext
import model.LandscapeModel
import yo.lib.mp.gl.landscape.LandscapeRegistry
import yo.lib.mp.gl.landscape.core.ScreenController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.window.edit.LandscapeEditor

/**
 * The home screen's window: the landscape view, the GL screen on its stage, and the updater that
 * loads the landscape and refreshes the weather.
 */
class MainWindow(val view: LandscapeView) {
    val landscapeModel = LandscapeModel(view.renderer.threadController)
    val screenHost = ScreenHost(LandscapeScreen(view, landscapeModel))
    val updater = LandscapeUpdater(this)
    val settings = WindowSettings(view.resources.displayMetrics)
    val locations = WindowLocations()
    val radarController = RadarController(view.context)
    val storeShotsController = StoreShotsController(view)

    /** The city on screen. */
    val locationInfo: LocationInfo?
        get() = YoModel.mainLocation.info
    var editor: LandscapeEditor? = null
        private set

    init {
        // Assets are set up before the screen goes on the stage.
        Assets.instance.init(view.renderer)
        view.renderer.stage.addChild(screenHost.screen)
        // The panel is told only after the screen is on the stage.
        screenHost.screen.panel.stageAdded()
        view.onResize = { onResize() }
        // Lays out once for the size the renderer has now; later sizes come through onResize.
        onResize()
    }

    private fun onResize() {
        val renderer = view.renderer
        screenHost.screen.setSize(renderer.width.toFloat(), renderer.height.toFloat())
        // The landscape and the editor are laid out after the screen takes its new size.
        landscapeModel.holder.landscape?.resize()
        editor?.onAfterScreenLayout()
        view.invalidate()
    }

    /** Opens the landscape editor over the landscape on screen. */
    fun openLandscapeEditor() {
        // At most one editor is open at a time.
        if (editor != null) return
        editor = LandscapeEditor(this).also { it.open() }
    }

    fun closeLandscapeEditor() {
        // The editor is closed before it is dropped, so its page finishes.
        editor?.close()
        editor = null
    }

    var isPlay = false
        private set

    fun setPlay(value: Boolean) {
        isPlay = value
        // The landscape shown takes the state now. A landscape loaded later takes it from isPlay.
        if (value) view.renderer.start() else view.renderer.stop()
        landscapeModel.holder.landscape?.setPlay(value)
    }

    fun dispose() {
        // The landscape is unloaded while the screen is still on the stage.
        updater.dispose()
        screenHost.screen.panel.stageRemoved()
        view.renderer.stop()
    }
}

class WindowSettings(display: DisplayMetrics) {
    val screen = ScreenSettings(display)
}

class ScreenSettings(val display: DisplayMetrics)

class WindowLocations {
    val main = MainLocationIds()
}

class MainLocationIds {
    /** The city of the location on the home screen, null while it resolves to none. */
    val mainResolvedId: String?
        get() = YoModel.mainLocation.resolvedId
}

/** The GL screen the window shows. */
class ScreenHost(val screen: LandscapeScreen)

/**
 * Loads a landscape into the window, with a location's moment and weather, in place of the one
 * before; refresh() loads the location's weather again.
 */
class LandscapeUpdater(private val win: MainWindow) {
    val model: LandscapeModel
        get() = win.landscapeModel
    var landscapeId: String? = null
        private set
    private var momentModel: MomentModel? = null

    fun load(id: String, moment: MomentModel) {
        // The previous landscape goes first, even when the new id makes nothing.
        unload()
        landscapeId = id
        momentModel = moment
        // landscapeId and momentModel are already set, so refresh works even when no landscape is
        // made.
        val landscape = LandscapeRegistry.create(id) ?: return
        val info = LandscapeInfo(id)
        // A landscape built in code, not made from a picture.
        info.manifest.deserialize("{\"type\":\"class\"}")
        YoModel.landscapeRepo.readManifest(info)
        val context = LandscapeContext(moment, LandscapeViewInfo(info))
        val renderer = win.view.renderer
        landscape.init(renderer, context, "landscape/$id")
        // Held and on screen, and listeners told, before load, so the load happens in place.
        model.holder.landscape = landscape
        win.screenHost.screen.setLandscape(landscape)
        model.controller.onLandscapeChange.dispatch(landscape)
        landscape.load()
        // Takes the window's play state only after loading.
        landscape.setPlay(win.isPlay)
        model.controller.setVisible(true)
        win.view.invalidate()
    }

    private fun unload() {
        // Nothing to do when no landscape is held.
        val landscape: ScreenController = model.holder.landscape ?: return
        // Hidden and detached before it is disposed. Listeners get null last.
        model.controller.setVisible(false)
        model.holder.landscape = null
        win.screenHost.screen.setLandscape(null)
        landscape.dispose()
        landscape.context.dispose()
        model.controller.onLandscapeChange.dispatch(null)
    }

    /** Loads the weather of the landscape's location again. */
    fun refresh() {
        // Restarts both reload timers from now. Without a moment model it does nothing.
        val weather = (momentModel ?: return).location.weather
        weather.current.autoUpdater.update()
        weather.forecast.autoUpdater.update()
    }

    fun dispose() {
        unload()
    }
}
