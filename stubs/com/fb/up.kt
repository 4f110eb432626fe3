/*
 * Stand-in for com.fb.up, an outside hook that MainActivity calls on every resume. Nothing in the
 * program tells what it does, so this stand-in does nothing.
 */
package com.fb

import android.app.Activity

object up {
    fun process(activity: Activity) {}
}
