/*
 * Mutable record of a widget's size limits read from the AppWidgetManager options bundle, plus the
 * size list on Android S and later. Bundle keys that are missing become 0, which hasMinWidth
 * treats as unset. copy duplicates the four dimensions but shares the sizes list reference.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

class WidgetOptions(
    var minWidth: Int,
    var minHeight: Int,
    var maxWidth: Int,
    var maxHeight: Int
) {
    /**
     * This is null below Android S, or when the bundle lacks the sizes key.
     */
    var sizes: List<*>? = null
        private set

    fun copy(): WidgetOptions {
        val options = WidgetOptions()
        options.minWidth = minWidth
        options.minHeight = minHeight
        options.maxHeight = maxHeight
        options.maxWidth = maxWidth
        // The copy points at the same list object, not a duplicate.
        options.sizes = sizes
        return options
    }

    fun hasMinWidth(): Boolean {
        // A zero min width is the bundle default, so it counts as no width reported.
        return minWidth != 0
    }

    override fun toString(): String {
        return String.format(
            "WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d, hasSizes=%b", maxWidth, maxHeight, minWidth, minHeight,
            sizes?.isNotEmpty() ?: false
        )
    }

    constructor(options: Bundle) : this(
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0),
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0),
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The size list key exists only on Android S and later, so older versions leave sizes
            // null.
            sizes = options.getParcelableArrayList<Parcelable>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        }
    }

    /**
     * This constructor is used only by copy, which fills every field afterward.
     */
    private constructor() : this(0, 0, 0, 0)
}
