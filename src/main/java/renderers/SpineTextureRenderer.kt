package renderers

import defaultrender.DefaultTextureRenderer
import rs.lib.mp.pixi.Texture

/** Draws spine content into a texture. */
class SpineTextureRenderer(texture: Texture) : DefaultTextureRenderer(texture), SpineRenderer
