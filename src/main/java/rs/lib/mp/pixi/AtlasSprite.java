package rs.lib.mp.pixi;

/**
 * A sprite showing one atlas frame. SpriteBatcher reads it through short names: j() frame, h()
 * texture id, field g blend mode (0 alpha, else additive), n() premultiplied, i() and g() the 16
 * multiply and additive corner colours, m() corner coordinates (null: the frame's size).
 */
public class AtlasSprite extends DisplayObject {
    private AtlasFrame frame;
    private boolean premultipliedAlpha;
    private float[] vertexCoords;
    public int g;

    public AtlasSprite(AtlasFrame frame) {
        this.frame = frame;
    }

    public AtlasFrame getFrame() { return frame; }
    public void setFrame(AtlasFrame value) { frame = value; }
    public AtlasFrame getTextureInfo() { return frame; }

    public float getWidth() { return frame.getRegion().getWidth() * getScaleX(); }
    public float getHeight() { return frame.getRegion().getHeight() * getScaleY(); }

    public AtlasFrame j() { return frame; }
    public int h() { return frame.getTexture().getId(); }
    public boolean n() { return premultipliedAlpha; }
    public float[] m() { return vertexCoords; }

    public float[] i() {
        float[] ct = getWorldColorTransform();
        return corners(ct == null ? 1f : ct[0], ct == null ? 1f : ct[1], ct == null ? 1f : ct[2], ct == null ? 1f : ct[3]);
    }

    public float[] g() {
        float[] ct = getWorldColorTransform();
        return ct == null ? new float[16] : corners(ct[4], ct[5], ct[6], ct[7]);
    }

    static float[] corners(float r, float g, float b, float a) {
        float[] c = new float[16];
        for (int k = 0; k < 16; k += 4) {
            c[k] = r; c[k + 1] = g; c[k + 2] = b; c[k + 3] = a;
        }
        return c;
    }

    @Override
    protected Rect getLocalBounds() {
        return new Rect(0f, 0f, frame.getRegion().getWidth(), frame.getRegion().getHeight());
    }
}
