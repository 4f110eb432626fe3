package yo.lib.mp.window.edit

import yo.lib.mp.model.YoModel
import yo.lib.mp.window.MainWindow

/**
 * The landscape editor over the landscape on the window's screen: its pages, one shown at a time,
 * and the saving of the landscape's manifest to the landscape repository.
 */
class LandscapeEditor(val win: MainWindow) {
    val pages: List<Page> = listOf(HorizonPage())
    var page: Page? = null
        private set

    init {
        // Every page gets its host before any page starts.
        pages.forEach { it.host = this }
    }

    fun open() {
        selectPage(pages.first())
    }

    /** Leaves the page shown, then starts the page given. */
    fun selectPage(page: Page?) {
        // The old page finishes before the new one starts. Selecting the shown page restarts it.
        this.page?.finish()
        this.page = page
        page?.start()
    }

    fun close() {
        selectPage(null)
    }

    /** The screen was laid out again. */
    fun onAfterScreenLayout() {
        (page as? GlPage)?.onAfterScreenLayout()
    }

    /** Keeps the manifest of the landscape on screen in the repository. */
    fun requestSave() {
        // Nothing is saved when the screen has no landscape info.
        val info = win.screenHost.screen.landscapeController.getLandscapeInfo() ?: return
        YoModel.landscapeRepo.writeManifest(info)
    }
}
