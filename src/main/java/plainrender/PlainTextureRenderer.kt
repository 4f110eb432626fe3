package plainrender

import defaultrender.DefaultTextureRenderer
import rs.lib.mp.pixi.Texture

/** Draws plain content into a texture. */
class PlainTextureRenderer(texture: Texture) : DefaultTextureRenderer(texture), PlainRenderer
