package app.welrivex

import interpolation.Curve
import rs.lib.mp.pixi.Point
import landscape.LandscapeContext

/**
 * Defines how crowd spreads during the day, e.g. all people work and so less people are on street at work hours.
 */
class ActivityCurve(private val context: LandscapeContext) {

    /**
     * @return value between [0..1] which describes at which level crowd is allowed to be
     */
    var activityFactor  = Float.NaN
        get() {
            // A value that has been set (non-NaN) overrides the curve. NaN means it follows the
            // local hour.
            if (!field.isNaN()) return field;
            val h = context.moment.getLocalRealHour()
            return curve.valueAt(h)
        }

    companion object  {
        /**
         * Each point is (hour, level) and is interpolated between. Activity is low overnight,
         * reaches full 8–9 and 18–19, and holds at 7/12 from 10 to 17.
         */
        private val curve = Curve(
                arrayOf(
                        Point(0f, 1 / 12f),
                        Point(7f, 4 / 12f),
                        Point(8f, 12 / 12f),
                        Point(9f, 12 / 12f),
                        Point(10f, 7 / 12f),
                        Point(17f, 7 / 12f),
                        Point(18f, 12 / 12f),
                        Point(19f, 12 / 12f),
                        Point(21f, 9 / 12f),
                        Point(22f, 5 / 12f),
                        Point(23f, 2 / 12f)
                )
        )
    }
}
