package assets

import rs.lib.mp.pixi.AtlasFrame
import rs.lib.mp.pixi.AtlasSprite
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rect
import rs.lib.mp.pixi.Texture

/**
 * The app's GL assets: the UI atlas on the renderer given by init(). Its art is missing, so each
 * sprite is a placeholder frame showing as one solid shape.
 */
class Assets {
    private lateinit var renderer: MpPixiRenderer
    private var atlas: SpriteAtlas? = null

    fun init(renderer: MpPixiRenderer) {
        this.renderer = renderer
        // Clearing the atlas makes the next atlas() build on the new renderer.
        atlas = null
    }

    /**
     * Built on first use. init() must run first, or the lateinit renderer throws.
     */
    fun atlas(): SpriteAtlas = atlas ?: SpriteAtlas(Texture(renderer, 64, 64), mapOf("horizon_bubble" to Rect(0f, 0f, 64f, 64f))).also { atlas = it }

    companion object {
        val instance = Assets()
    }
}

/** Named frames on one texture. */
class SpriteAtlas(private val texture: Texture, private val regions: Map<String, Rect>) {
    /**
     * A name with no region throws IllegalStateException.
     */
    fun findSprite(name: String): AtlasSprite =
        AtlasSprite(AtlasFrame(texture, checkNotNull(regions[name]) { "No sprite $name in the atlas" }))
}
