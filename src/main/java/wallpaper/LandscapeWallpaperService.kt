/*
 * Runs the landscape as a live wallpaper. Each engine builds a moment and a window in onCreate and
 * loads the landscape chosen for the moment's location. It draws the view onto the surface's
 * canvas when the moment changes, the surface resizes or asks for a redraw, or the wallpaper
 * becomes visible. onDestroy detaches the listener, then disposes both.
 */
package wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.LandscapeView
import yo.lib.mp.window.MainWindow

/**
 * The live wallpaper: the landscape of the home location at its time and weather.
 */
class LandscapeWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = LandscapeEngine()

    inner class LandscapeEngine : Engine() {
        var moment: WallpaperMoment? = null
            private set
        /** The landscape, in a view that is drawn on the wallpaper's surface. */
        var win: MainWindow? = null
            private set
        // Draws onto the engine's current surface each time the moment model dispatches a change.
        private val redraw = EventListener<Any?> { draw(surfaceHolder) }

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
            val moment = WallpaperMoment()
            this.moment = moment
            val win = MainWindow(LandscapeView(this@LandscapeWallpaperService))
            this.win = win
            // If the moment has no location id, checkNotNull throws IllegalStateException and
            // engine creation stops here.
            val locationId = checkNotNull(moment.location.id)
            win.updater.load(YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId), moment.momentModel)
            moment.momentModel.onChange.add(redraw)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // The view is laid out to the new surface size before it is drawn, so it fills the
            // surface.
            win?.view?.layout(0, 0, width, height)
            draw(holder)
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {
            draw(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            win?.setPlay(visible)
            if (visible) draw(surfaceHolder)
        }

        private fun draw(holder: SurfaceHolder) {
            // Drawing is skipped when there is no window or the canvas cannot be locked. A canvas
            // that was locked is always posted back.
            val view = win?.view ?: return
            val canvas = holder.lockCanvas() ?: return
            view.draw(canvas)
            holder.unlockCanvasAndPost(canvas)
        }

        override fun onDestroy() {
            // Removing the listener first stops change events from drawing while the window and
            // moment are being disposed.
            moment?.momentModel?.onChange?.remove(redraw)
            win?.dispose()
            win = null
            moment?.dispose()
            moment = null
            super.onDestroy()
        }
    }
}
