/*
 * Builds the intent that opens a landscape in the sky eraser inside this same app package, and
 * reads the intent that comes back into a LandscapeResult.
 */
package app.landscape

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import landscape.LandscapeResult

object LandscapeIntents {
    @JvmStatic
    fun buildOpenIntent(context: Context, uri: Uri, bundle: Bundle?): Intent {
        val intent = Intent()
        intent.action = "yo.skyeraser.ACTION_OPEN_LANDSCAPE"
        intent.setPackage(context.packageName)
        intent.setDataAndType(uri, "application/yowindow")
        // File URIs are bound explicitly to the first activity that handles the intent
        if (checkNotNull(uri.scheme).equals("file", ignoreCase = true)) {
            val resolveInfoList = context.packageManager.queryIntentActivities(intent, 0)
            // If no activity matches the intent, get(0) throws IndexOutOfBoundsException.
            val activityName = resolveInfoList.get(0).activityInfo.name
            intent.setClassName(context.packageName, activityName);
        }
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        return intent
    }

    @JvmStatic
    fun parseResult(data: Intent): LandscapeResult {
        val result = LandscapeResult()
        // An intent without data yields the string "null" here, which LandscapeState.fromResult
        // turns back into a null Uri.
        result.uri = "${data.data}"
        // Extras that are absent read as false.
        result.landscapeUpdated = data.getBooleanExtra("param_landscape_updated", false);
        result.newLandscape = data.getBooleanExtra("param_new_landscape", false)
        return result
    }
}
