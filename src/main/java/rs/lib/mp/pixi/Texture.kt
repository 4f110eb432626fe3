package rs.lib.mp.pixi

import android.opengl.GLES20

/**
 * A GL texture of a size; its image is missing art, so it stands for one solid colour. It is also
 * a render target (RendererFactory). SpriteBatcher reads B() (can bind), b(unit) (bind), z() (rows
 * top first), y() and p() (size in pixels).
 */
class Texture(val renderer: MpPixiRenderer, val width: Int, val height: Int) {
    val id = ++lastId
    private val glName = IntArray(1)
    var isDisposed = false
        private set

    fun B(): Boolean {
        if (!isDisposed && glName[0] == 0) {
            GLES20.glGenTextures(1, glName, 0)
        }
        return !isDisposed
    }

    fun b(unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glName[0])
    }

    fun z(): Boolean = true

    fun y(): Float = width.toFloat()

    fun p(): Float = height.toFloat()

    fun dispose() {
        isDisposed = true
    }

    private companion object {
        var lastId = 0
    }
}
