package rs.lib.mp.pixi;

/**
 * A solid coloured rectangle from (0, 0) to (width, height) that can hold children. It has no
 * texture (id 0); SpriteBatcher draws its 16 corner colour values as the additive colour.
 */
public class Quad extends DisplayObjectContainer {
    /**
     * 0xRRGGBB, white by default.
     */
    private int color = 0xffffff;
    private float width;
    private float height;
    public int blendMode;

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }
    public float getWidth() { return width; }
    public void setWidth(float value) { width = value; }
    public float getHeight() { return height; }
    public void setHeight(float value) { height = value; }

    public void setSize(float w, float h) {
        width = w;
        height = h;
    }

    /**
     * Id 0 means no texture.
     */
    public int getTextureId() { return 0; }

    public float[] getVertexCoords() {
        // Corner x, y pairs going round from the origin.
        return new float[] {0f, 0f, width, 0f, width, height, 0f, height};
    }

    public float[] getAdditiveColors() {
        // Example: 0xff8000 gives r 1, g about 0.502, b 0.
        float r = ((color >> 16) & 0xff) / 255f;
        float gr = ((color >> 8) & 0xff) / 255f;
        float b = (color & 0xff) / 255f;
        // The transform holds the r, g, b, a multipliers in 0 to 3 and the offsets in 4 to 7. The
        // base alpha is 1, so alpha is ct[3] + ct[7].
        float[] ct = getWorldColorTransform();
        if (ct != null) {
            return AtlasSprite.corners(r * ct[0] + ct[4], gr * ct[1] + ct[5], b * ct[2] + ct[6], ct[3] + ct[7]);
        }
        return AtlasSprite.corners(r, gr, b, 1f);
    }

    @Override
    protected Rect getLocalBounds() {
        return new Rect(0f, 0f, width, height);
    }
}
