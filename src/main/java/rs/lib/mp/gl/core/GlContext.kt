package rs.lib.mp.gl.core

/**
 * GL constants that GLES20 lacks: the half-float vertex type of OES_vertex_half_float.
 */
object GlContext {
    /**
     * Usable only where the device has the extension; GLES20 itself has no half-float type.
     */
    const val GL_HALF_FLOAT_OES = 0x8D61
}
