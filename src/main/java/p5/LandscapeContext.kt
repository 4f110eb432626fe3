package p5

import android.content.Context

/** The Android context that ad views are made in. */
class LandscapeContext(val context: Context)
