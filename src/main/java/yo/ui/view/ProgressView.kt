package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * An inline progress overlay; its layout holds a ProgressBar (progress_bar) and a TextView
 * (progress_text).
 */
class ProgressView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
