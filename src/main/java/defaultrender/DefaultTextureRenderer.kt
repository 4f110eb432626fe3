package defaultrender

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Texture

/** Draws display objects into a texture, through its renderer's sprite batcher. */
open class DefaultTextureRenderer(val texture: Texture) : DefaultRenderer {
    override fun render(content: DisplayObject) {
        // Draws into this renderer's own texture, through that texture's renderer.
        texture.renderer.renderToTexture(content, texture)
    }
}
