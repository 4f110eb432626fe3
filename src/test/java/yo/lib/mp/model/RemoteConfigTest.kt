/*
 * Checks where remote config values come from: the built-in defaults until a download succeeds,
 * then the downloaded values, which also set the licence's user origin. A restart reruns the
 * application's onCreate and idles the main looper so the fetch it starts can finish. After each
 * test the fake server file is reset to an empty object and debug mode is switched off.
 */
package yo.lib.mp.model

import android.os.Looper
import app.debug.DebugFlags
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * The file the faked FirebaseRemoteConfig reads as the server's answer.
     */
    private val server = File(RuntimeEnvironment.getApplication().filesDir, FirebaseRemoteConfig.SERVER_FILE)

    private fun restart() {
        RuntimeEnvironment.getApplication().onCreate()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun clear() {
        server.writeText("{}")
        restart()
        DebugFlags.isDebug = false
    }

    @Test
    fun valuesComeFromTheDefaultsThenFromADownload() {
        DebugFlags.isDebug = true
        restart()
        assertEquals("0", YoModel.remoteConfig.getString("discount_percent"))
        assertFalse(YoModel.remoteConfig.wasDownloaded)

        server.writeText("""{"discount_percent": "25", "is_russia": "true"}""")
        restart()
        assertTrue(YoModel.remoteConfig.wasDownloaded)
        assertEquals(25, YoModel.remoteConfig.discountPercent)
        // The downloaded origin is the licence's.
        assertTrue(YoModel.licenseManager.isRussiaAccountEstimation)
        assertTrue(YoModel.licenseManager.wasUserOriginDetected)
    }

    @Test
    fun aMalformedServerAnswerFailsTheFetchAndTheDefaultsStay() {
        DebugFlags.isDebug = true
        // The truncated JSON makes the fetch fail, so wasDownloaded stays false and the default
        // "0" remains. The next restart with valid JSON then succeeds, so a failed fetch does not
        // block later ones.
        server.writeText("""{"discount_percent": """)
        restart()
        assertFalse(YoModel.remoteConfig.wasDownloaded)
        assertEquals("0", YoModel.remoteConfig.getString("discount_percent"))

        server.writeText("""{"discount_percent": "25"}""")
        restart()
        assertEquals(25, YoModel.remoteConfig.discountPercent)
    }
}
