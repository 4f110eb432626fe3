/*
 * Draws a MagnifyGlassDrawable at scale 2 with an identity transform over a 200x200 source, red on
 * the left half and blue on the right, and reads pixels of a 300x300 canvas. NATIVE graphics mode
 * makes Robolectric really paint the pixels, so getPixel returns drawn colours.
 */
package magnifier

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import platform.ScreenMetrics

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MagnifyGlassDrawableTest {
    @Test
    fun drawsTheLoupeOfTheTouchedPointInsetFromTheCorner() {
        // The mask being edited: red left half, blue right half.
        val source = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        source.eraseColor(Color.BLUE)
        for (y in 0 until 200) for (x in 0 until 100) source.setPixel(x, y, Color.RED)
        val lens = MagnifyGlassDrawable()
        lens.setSourceBitmap(source)
        lens.setScale(2f)
        lens.setTransform(Matrix())
        // The touch point x = 40 lies in the red half, so the lens centre must show red.
        lens.setTouchPoint(40f, 100f)

        val screen = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        lens.draw(Canvas(screen))

        // The lens side is a fifth of ScreenMetrics' screen size and is inset a tenth of that from
        // the corner; its centre sits at inset + size / 2 on both axes.
        val size = ScreenMetrics.getScreenSize() / 5
        val inset = size / 10
        val centre = inset + size / 2
        assertEquals(Color.RED, screen.getPixel(centre, centre))
        // The lens keeps off the corner: the corner pixel is not drawn.
        assertEquals(Color.TRANSPARENT, screen.getPixel(inset / 2, centre))
    }
}
