package rs.lib.mp.pixi

/**
 * One image of an atlas: its region in pixels on the texture. SpriteBatcher reads a() (region) and
 * b() (texture).
 */
class AtlasFrame(val texture: Texture, val region: Rect) {
    fun a(): Rect = region

    fun b(): Texture = texture
}
