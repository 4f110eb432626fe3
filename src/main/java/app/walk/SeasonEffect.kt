/*
 * Draws a 30%-opaque white quad over the whole view that is visible only in winter while the sky's
 * precipitation is snow. Visibility is recomputed at each layout and landscape info change, so a
 * setSeason call shows only after one of them.
 */
package app.walk

import landscape.LandscapePart
import rs.lib.mp.pixi.Quad
import season.SeasonModel
import yo.lib.mp.gl.landscape.core.PlaceholderShape
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/** The falling snow of winter over the view, shown while it snows. */
class SeasonEffect : LandscapePart("seasonEffect") {
    private var season = SeasonModel.Season.WINTER

    fun setSeason(value: SeasonModel.Season) {
        season = value
    }

    fun getSeason(): SeasonModel.Season = season

    val isFalling: Boolean
        get() = season == SeasonModel.Season.WINTER && context.weather.sky.precipitation.isSnow()

    override fun createShape(): Quad = PlaceholderShape(path, 0xffffff, 0f).apply { alpha = 0.3f }

    override fun layoutShape(shape: Quad) {
        shape.width = view.viewWidth
        shape.height = view.viewHeight
        shape.isVisible = isFalling
    }

    override fun doInfoChanged(delta: LandscapeInfoDelta) {
        // A snowfall that starts or stops without a relayout is picked up here.
        shape.isVisible = isFalling
    }
}
