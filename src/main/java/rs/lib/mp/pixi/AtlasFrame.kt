package rs.lib.mp.pixi

/**
 * One image of an atlas: its region in pixels on the texture.
 */
class AtlasFrame(val texture: Texture, val region: Rect) {
    /** The frame's part of the source image; the region, as the art is not trimmed. */
    val regionSourceImage: Rect
        get() = region
}
