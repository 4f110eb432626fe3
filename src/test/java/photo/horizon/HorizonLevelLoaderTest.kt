/*
 * Runs HorizonLevelLoader on synthetic PhotoData whose mask marks sky with opaque white rows or
 * columns, and checks the level written into the manifest's default view. detect() starts the
 * loader and, until isFinished, sleeps 5 ms and idles the main looper so work posted back to the
 * main thread runs. It fails with "timed out" after 5 seconds of wall time.
 */
package photo.horizon

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import photo.PhotoData
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HorizonLevelLoaderTest {
    /** A mask that marks the sky (rows above skyRows) with opaque pixels, over a photo of one opaque colour. */
    private fun photoData(width: Int, height: Int, skyRows: Int): PhotoData {
        val data = PhotoData(LandscapeInfo("#test"), Uri.parse("file:///photo.png"))
        // With sampleSize 1 the level found in mask pixels is stored unchanged; the no-sky test
        // sets 2 and expects the level doubled.
        data.sampleSize = 1
        data.photoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        val mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Rows 0 to skyRows − 1 are opaque white; the rest of the new bitmap stays transparent.
        for (y in 0 until skyRows) for (x in 0 until width) mask.setPixel(x, y, Color.WHITE)
        data.maskBitmap = mask
        return data
    }

    private fun detect(data: PhotoData) {
        val loader = HorizonLevelLoader(data)
        loader.start()
        val end = System.currentTimeMillis() + 5000
        while (!loader.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun findsTheHorizonOfTheMaskAtItsLowestSkyRow() {
        val data = photoData(60, 100, 40)
        val info = data.landscapeInfo!!
        var applied = 0
        info.onChange.add(EventListener<Any?> { applied++ })
        detect(data)
        // 40 sky rows are rows 0..39, so the level is the lowest sky row, 39.
        assertEquals(39, info.manifest.defaultView.horizonLevel)
        // The landscape editor reads the same level.
        assertEquals(39f, info.manifest.horizonLevel)
        // onChange must fire exactly once for one detection.
        assertEquals(1, applied)
    }

    @Test
    fun aMaskUnderTenPixelsIsScannedToo() {
        val data = photoData(8, 8, 3)
        detect(data)
        // 3 sky rows in an 8x8 mask give row 2.
        assertEquals(2, data.landscapeInfo!!.manifest.defaultView.horizonLevel)
    }

    @Test
    fun aMaskWithoutSkyGetsHalfItsHeightAndIsApplied() {
        val data = photoData(60, 100, 0)
        data.sampleSize = 2
        var applied = 0
        data.landscapeInfo!!.onChange.add(EventListener<Any?> { applied++ })
        detect(data)
        // No sky: half of the 100-row mask is 50, times sampleSize 2 gives 100, and onChange still
        // fires once.
        assertEquals(100, data.landscapeInfo!!.manifest.defaultView.horizonLevel)
        assertEquals(1, applied)
    }

    @Test
    fun aTurnedViewFindsTheHorizonAcrossTheColumns() {
        // Turned right by 90 degrees, the top of the view is the mask's left side: sky in columns 0-14.
        val data = photoData(60, 100, 0)
        for (y in 0 until 100) for (x in 0 until 15) data.maskBitmap!!.setPixel(x, y, Color.WHITE)
        data.landscapeInfo!!.manifest.defaultView.rotate(90)
        detect(data)
        // After rotate(90) the columns are scanned; columns 0-14 are sky and the expected level is
        // 15.
        assertEquals(15, data.landscapeInfo!!.manifest.defaultView.horizonLevel)
        assertTrue(data.landscapeInfo!!.manifest.defaultView.isHorizonLevelSet)
    }
}
