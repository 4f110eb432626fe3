package v6

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad

/**
 * A sprite showing an image by name, tinted by a multiply colour. The images are missing art, so
 * each shows as one solid square named after it.
 */
class ItemSprite : DisplayObjectContainer() {
    var content: String? = null
        set(value) {
            field = value
            // Copied first so removal does not disturb the iteration; null leaves the sprite
            // empty.
            children.toList().forEach { removeChild(it) }
            if (value != null) {
                addChild(Quad().apply { name = value; setSize(SIZE, SIZE) })
            }
        }

    var multColor = 0xffffff
        set(value) {
            field = value
            // Each byte becomes a 0..1 multiplier: 0xff8000 gives 1, about 0.5, 0. Bits above 24
            // are ignored.
            val ct = requestColorTransform()
            ct[0] = (value shr 16 and 0xff) / 255f
            ct[1] = (value shr 8 and 0xff) / 255f
            ct[2] = (value and 0xff) / 255f
        }

    private companion object {
        const val SIZE = 32f
    }
}
