/*
 * Tests of PhotoData. Built from a LandscapeInfo, it reports the info's id as its source Uri while
 * hasSource() stays false. toString reports the orientation and whether the photo and mask bitmaps
 * are set.
 */
package photo

import android.graphics.Bitmap
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class PhotoDataTest {
    @Test
    fun aLandscapeKeepsTheSourceUriItWasGivenWithoutBecomingNew() {
        val data = PhotoData.fromLandscapeInfo(LandscapeInfo("content://landscapes/1"))
        assertEquals(Uri.parse("content://landscapes/1"), data.getSourceUri())
        assertFalse(data.hasSource())
    }

    @Test
    fun toStringNamesThePhotoAndTheMaskRightly() {
        val data = PhotoData(LandscapeInfo("#test"), Uri.parse("file:///photo.png"))
        data.orientation = 6
        data.photoBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val text = data.toString()
        assertTrue(text, text.contains("orientation=6"))
        // The photo bitmap is set and the mask never is, hence "photo=true, mask=null".
        assertTrue(text, text.contains("photo=true, mask=null"))
    }
}
