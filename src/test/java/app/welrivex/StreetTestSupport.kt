package app.welrivex

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.main.MainFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.MainWindow
import java.time.Duration

/** Starts the program with the street landscape selected, and drives it. */
class StreetRun(before: () -> Unit = {}) {
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    ).setup()
    val win: MainWindow = (controller.get().getCurrentFragment() as MainFragment).win

    init {
        // Runs before the street is selected, so the first load already sees what it sets, such as
        // the time.
        before()
        YoModel.landscapeManager.defaultLandscapeId = YoModel.streetLandscapeId
        run(100)
        // An 800 by 1000 view. The tests rely on this size, for example the ground ending at y =
        // 1000.
        win.view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, 800, 1000)
        run(100)
    }

    val street: StreetLandscape
        get() = win.screenHost.screen.landscapeController as StreetLandscape

    val welriVex: WelriVex
        get() = street.life.welriVex

    fun run(ms: Long) {
        // Moves the main looper's clock on and runs everything that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** A tap on the view at the stage point. */
    fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        win.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Down and up at one point, 50 ms apart, so it counts as a tap and not a drag.
        win.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A tap on the middle of the object's area, a point given in its own coordinates. */
    fun tapAt(obj: DisplayObject, localX: Float, localY: Float) {
        val p = obj.localToGlobal(Point(localX, localY))
        tap(p.x, p.y)
    }
}

/** The home moment held at the local hour of the 15th of a month (Calendar month). */
fun setHomeTime(month: Int, hour: Int, dayOfMonth: Int = 15) {
    val model = YoModel.mainMoment
    // Live tracking is off, so the moment stays where it is set.
    model.astro.setLiveTracking(false)
    val c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"))
    c.clear()
    c.set(2026, month, dayOfMonth)
    val day = c.timeInMillis
    // Tries each hour of two GMT days from that date's midnight GMT and keeps the first whose
    // local hour matches. 48 hours covers any zone offset; if none matches, first throws
    // NoSuchElementException.
    val t = (0 until 48).map { day + it * 3600000L }.first {
        model.moment.setGmt(it)
        model.moment.getLocalRealHour().toInt() == hour
    }
    model.moment.setGmt(t)
}
