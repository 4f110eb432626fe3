package rs.lib.mp.pixi;

/**
 * A sprite showing one atlas frame. Its blend mode is 0 for alpha blending, else additive; its
 * multiply and additive colours are given per corner (16 values); its corner coordinates are null
 * for the frame's size.
 */
public class AtlasSprite extends DisplayObject {
    private AtlasFrame frame;
    private boolean premultipliedAlpha;
    private float[] vertexCoords;
    public int blendMode;

    public AtlasSprite(AtlasFrame frame) {
        this.frame = frame;
    }

    public AtlasFrame getFrame() { return frame; }
    public void setFrame(AtlasFrame value) { frame = value; }
    /**
     * The same as getFrame().
     */
    public AtlasFrame getTextureInfo() { return frame; }

    /**
     * Scaled by the sprite's own scale only, not by its parents'.
     */
    public float getWidth() { return frame.getRegion().getWidth() * getScaleX(); }
    public float getHeight() { return frame.getRegion().getHeight() * getScaleY(); }

    public int getTextureId() { return frame.getTexture().getId(); }
    public boolean isPremultipliedAlpha() { return premultipliedAlpha; }
    public float[] getVertexCoords() { return vertexCoords; }

    public float[] getMultiplyColors() {
        float[] ct = getWorldColorTransform();
        // With no colour transform the multipliers are all 1.
        return corners(ct == null ? 1f : ct[0], ct == null ? 1f : ct[1], ct == null ? 1f : ct[2], ct == null ? 1f : ct[3]);
    }

    public float[] getAdditiveColors() {
        float[] ct = getWorldColorTransform();
        // No transform gives zero offsets at all four corners.
        return ct == null ? new float[16] : corners(ct[4], ct[5], ct[6], ct[7]);
    }

    /**
     * The same RGBA repeated for four corners, 16 floats in all.
     */
    static float[] corners(float r, float g, float b, float a) {
        float[] c = new float[16];
        for (int k = 0; k < 16; k += 4) {
            c[k] = r; c[k + 1] = g; c[k + 2] = b; c[k + 3] = a;
        }
        return c;
    }

    @Override
    protected Rect getLocalBounds() {
        // The unscaled frame size from the origin; hitTest maps the stage point into this space.
        return new Rect(0f, 0f, frame.getRegion().getWidth(), frame.getRegion().getHeight());
    }
}
