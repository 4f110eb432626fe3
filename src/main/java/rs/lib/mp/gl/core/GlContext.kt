package rs.lib.mp.gl.core

import android.opengl.GLES20

/**
 * GL constants: c() the float type, d() the half-float type.
 */
object GlContext {
    private const val GL_HALF_FLOAT_OES = 0x8D61

    fun c(): Int = GLES20.GL_FLOAT

    fun d(): Int = GL_HALF_FLOAT_OES
}
