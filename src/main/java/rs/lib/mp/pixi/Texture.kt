package rs.lib.mp.pixi

import android.opengl.GLES20

/**
 * A GL texture of a size; its image is missing art, so it stands for one solid colour. It is also
 * a render target (RendererFactory).
 */
class Texture(val renderer: MpPixiRenderer, val width: Int, val height: Int) {
    /**
     * Ids count from 1 across all textures.
     */
    val id = ++lastId
    private val glName = IntArray(1)
    var isDisposed = false
        private set

    /** Creates the GL texture if it has none yet; false once disposed, when it cannot be bound. */
    fun prepareToBind(): Boolean {
        // The GL name is made on first use, not in the constructor.
        if (!isDisposed && glName[0] == 0) {
            GLES20.glGenTextures(1, glName, 0)
        }
        return !isDisposed
    }

    fun bind(unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        // Binds name 0, no texture, if prepareToBind has not yet made a name.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glName[0])
    }

    /** Whether the image rows run top first, so v needs no mirroring. */
    fun isTopRowFirst(): Boolean = true

    fun dispose() {
        // Only marks the texture, so later prepareToBind calls return false.
        isDisposed = true
    }

    private companion object {
        var lastId = 0
    }
}
