/*
 * Builds renderers over a texture, one function per renderer kind, each returning the
 * texture-backed class under its general type so callers see only DefaultRenderer, SpineRenderer,
 * PanelRenderer or PlainRenderer.
 */
package app.render

import defaultrender.DefaultRenderer
import defaultrender.DefaultTextureRenderer
import plainrender.PlainRenderer
import plainrender.PlainTextureRenderer
import renderers.PanelRenderer
import renderers.PanelTextureRenderer
import renderers.SpineRenderer
import renderers.SpineTextureRenderer
import rs.lib.mp.pixi.Texture

object RendererFactory {
    fun createDefaultRenderer(texture: Texture): DefaultRenderer = DefaultTextureRenderer(texture)

    fun createSpineRenderer(texture: Texture): SpineRenderer = SpineTextureRenderer(texture)

    fun createPanelRenderer(texture: Texture): PanelRenderer = PanelTextureRenderer(texture)

    fun createPlainRenderer(texture: Texture): PlainRenderer = PlainTextureRenderer(texture)
}
