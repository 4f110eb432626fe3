package rs.lib.mp.pixi;

/**
 * A sprite showing a whole texture.
 */
public class Sprite extends AtlasSprite {
    public Sprite(Texture texture) {
        // The frame covers the whole texture from (0, 0) at its pixel size.
        super(new AtlasFrame(texture, new Rect(0f, 0f, texture.getWidth(), texture.getHeight())));
    }
}
