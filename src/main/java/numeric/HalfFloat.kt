package numeric

import android.util.Half

/**
 * Float to half-float bits.
 */
object HalfFloat {
    fun b(value: Float): Short = Half.toHalf(value)
}
