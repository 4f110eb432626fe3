package rs.lib.mp.pixi;

/**
 * A solid coloured rectangle from (0, 0) to (width, height) that can hold children. SpriteBatcher
 * reads it through short names: field g blend mode, h() texture id (none: 0), m() corner
 * coordinates, g() the 16 corner colours.
 */
public class Quad extends DisplayObjectContainer {
    private int color = 0xffffff;
    private float width;
    private float height;
    public int g;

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

    public int h() { return 0; }

    public float[] m() {
        return new float[] {0f, 0f, width, 0f, width, height, 0f, height};
    }

    public float[] g() {
        float r = ((color >> 16) & 0xff) / 255f;
        float gr = ((color >> 8) & 0xff) / 255f;
        float b = (color & 0xff) / 255f;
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
