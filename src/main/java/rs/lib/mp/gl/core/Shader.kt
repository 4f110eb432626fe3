/*
 * Compiles one GL program from a shared source. Each stage gets its stage define, then the
 * caller's defines, then the source. The four vertex attributes are bound to locations 0 to 3
 * before linking. use binds the program, and setUniformMatrix4 loads matrices.
 */
package rs.lib.mp.gl.core

import android.opengl.GLES20

/**
 * A GL program built from one source holding both stages, each compiled with its VERTEX or
 * FRAGMENT define plus the given defines.
 */
class Shader(source: String, defines: Set<String>) {
    private val program = GLES20.glCreateProgram()

    init {
        val header = defines.joinToString("") { "#define $it\n" }
        for ((type, stage) in listOf(GLES20.GL_VERTEX_SHADER to "VERTEX", GLES20.GL_FRAGMENT_SHADER to "FRAGMENT")) {
            val shader = GLES20.glCreateShader(type)
            // For defines {A}, the vertex stage reads #define VERTEX, then #define A, then the
            // source.
            GLES20.glShaderSource(shader, "#define $stage\n$header$source")
            GLES20.glCompileShader(shader)
            GLES20.glAttachShader(program, shader)
        }
        for ((index, attribute) in ATTRIBUTES.withIndex()) {
            // Attribute locations must be bound before glLinkProgram for them to take effect.
            GLES20.glBindAttribLocation(program, index, attribute)
        }
        GLES20.glLinkProgram(program)
    }

    fun use() {
        GLES20.glUseProgram(program)
    }

    fun setUniformMatrix4(location: Int, matrix: FloatArray, count: Int) {
        GLES20.glUniformMatrix4fv(location, count, false, matrix, 0)
    }

    private companion object {
        val ATTRIBUTES = listOf("a_position", "a_uv", "a_mult", "a_add")
    }
}
