package renderers

import defaultrender.DefaultTextureRenderer
import rs.lib.mp.pixi.Texture

/** Draws panel content into a texture. */
class PanelTextureRenderer(texture: Texture) : DefaultTextureRenderer(texture), PanelRenderer
