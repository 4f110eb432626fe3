package wallpaper

import android.graphics.Color
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * The live wallpaper: the landscape of the home location at its time and weather.
 */
class LandscapeWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = LandscapeEngine()

    inner class LandscapeEngine : Engine() {
        var moment: WallpaperMoment? = null
            private set

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
            moment = WallpaperMoment()
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {
            draw(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) draw(surfaceHolder)
        }

        /**
         * The landscape renderer does not exist yet: the frame is a plain fill, the sky's colour by
         * day or by night.
         */
        private fun draw(holder: SurfaceHolder) {
            val night = moment?.momentModel?.astro?.isNight() ?: false
            val canvas = holder.lockCanvas() ?: return
            canvas.drawColor(if (night) Color.rgb(16, 24, 48) else Color.rgb(120, 170, 230))
            holder.unlockCanvasAndPost(canvas)
        }

        override fun onDestroy() {
            moment?.dispose()
            moment = null
            super.onDestroy()
        }
    }
}
