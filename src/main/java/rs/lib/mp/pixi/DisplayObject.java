package rs.lib.mp.pixi;

import rs.lib.mp.event.Signal;

/**
 * A node of the display tree: position, scale, rotation about a pivot, alpha, visibility and a
 * colour transform, each composed with the parent's into world values. A colour transform is eight
 * floats: multipliers r, g, b, a then offsets r, g, b, a.
 */
public class DisplayObject {
    private String name;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1f;
    private boolean visible = true;
    private float[] colorTransform;
    private boolean interactive;
    private Rect hitRect;
    private Rect clipRect;
    private DisplayObject mask;
    /**
     * Package-private with no setter here, so only this package changes it.
     */
    DisplayObjectContainer parent;
    /**
     * Reused by every getWorldTransform call, so a returned matrix changes on the next call; copy
     * it to keep it.
     */
    private final float[] worldTransform = new float[6];
    /**
     * Shared by every caller, so a change to it would reach them all.
     */
    private static final Rect NO_CLIP = new Rect();

    /** Pointer events that hit this object or one of its children. */
    public final Signal onMotion = new Signal();

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public float getX() { return x; }
    public void setX(float value) { x = value; }
    public float getY() { return y; }
    public void setY(float value) { y = value; }
    public float getScaleX() { return scaleX; }
    public void setScaleX(float value) { scaleX = value; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float value) { scaleY = value; }
    public void setScale(float value) { scaleX = value; scaleY = value; }
    public float getRotation() { return rotation; }
    public void setRotation(float value) { rotation = value; }
    public float getPivotX() { return pivotX; }
    public void setPivotX(float value) { pivotX = value; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float value) { pivotY = value; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float value) { alpha = value; }
    public boolean isVisible() { return visible; }
    /** The same as isVisible(), for callers that read the property as `visible`. */
    public boolean getVisible() { return visible; }
    public void setVisible(boolean value) { visible = value; }
    public boolean isInteractive() { return interactive; }
    public boolean getInteractive() { return interactive; }
    public void setInteractive(boolean value) { interactive = value; }
    public Rect getHitRect() { return hitRect; }
    public void setHitRect(Rect value) { hitRect = value; }
    public Rect getClipRect() { return clipRect; }
    public void setClipRect(Rect value) { clipRect = value; }
    public DisplayObject getMask() { return mask; }
    public void setMask(DisplayObject value) { mask = value; }
    public DisplayObjectContainer getParent() { return parent; }

    public DisplayObjectContainer requireParent() {
        if (parent == null) throw new IllegalStateException(this + " has no parent");
        return parent;
    }

    /** The root of the tree when it is a Stage, else null. */
    public Stage getStage() {
        // Walks to the root, so a tree that is not on a stage gives null.
        DisplayObject o = this;
        while (o.parent != null) o = o.parent;
        return o instanceof Stage ? (Stage) o : null;
    }

    public float[] getColorTransform() { return colorTransform; }
    public void setColorTransform(float[] value) { colorTransform = value; }

    /** The object's own colour transform, created as identity if missing; changes to it are live. */
    public float[] requestColorTransform() {
        // Identity: multipliers 1, offsets 0.
        if (colorTransform == null) colorTransform = new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }

    /** Colour transforms are read each frame, so there is nothing to push. */
    public void applyColorTransform() {
    }

    /** Composed with every ancestor's; null when none is set. */
    public float[] getWorldColorTransform() {
        // Recomputed up the chain on each call. A new array comes back only when two transforms
        // compose; otherwise a live array of this object or an ancestor is returned.
        float[] parentCt = parent == null ? null : parent.getWorldColorTransform();
        if (colorTransform == null) return parentCt;
        if (parentCt == null) return colorTransform;
        float[] ct = new float[8];
        // The child applies first, then the parent. A child multiplier 0.5 with offset 10, under a
        // parent multiplier 2 with offset 1, gives multiplier 1 and offset 21.
        for (int i = 0; i < 4; i++) {
            ct[i] = colorTransform[i] * parentCt[i];
            ct[i + 4] = colorTransform[i + 4] * parentCt[i] + parentCt[i + 4];
        }
        return ct;
    }

    public boolean isWorldVisible() {
        // Hidden when any ancestor is hidden.
        return visible && (parent == null || parent.isWorldVisible());
    }

    public float getWorldAlpha() {
        // Alphas multiply: 0.5 under 0.5 gives 0.25.
        return parent == null ? alpha : alpha * parent.getWorldAlpha();
    }

    /** The nearest clip rect of this object or its ancestors, in stage coordinates; empty when none. */
    public Rect getWorldClipRect() {
        for (DisplayObject o = this; o != null; o = o.parent) {
            // Only the nearest clip counts; clips further out are not intersected with it.
            if (o.clipRect != null) return o.rectLocalToGlobal(o.clipRect);
        }
        return NO_CLIP;
    }

    /** Local to stage, as a 2x3 affine matrix in rows (a b tx / c d ty). */
    public float[] getWorldTransform() {
        // Rotation is in degrees.
        double cos = Math.cos(Math.toRadians(rotation));
        double sin = Math.sin(Math.toRadians(rotation));
        float a = (float) (cos * scaleX);
        float b = (float) (-sin * scaleY);
        float c = (float) (sin * scaleX);
        float d = (float) (cos * scaleY);
        // The translation puts the pivot, not the origin, at (x, y), so rotation and scale happen
        // about the pivot.
        float tx = x - (a * pivotX + b * pivotY);
        float ty = y - (c * pivotX + d * pivotY);
        float[] m = worldTransform;
        if (parent == null) {
            m[0] = a; m[1] = b; m[2] = tx; m[3] = c; m[4] = d; m[5] = ty;
        } else {
            // Parent matrix times local matrix, recursing to the root on every call.
            float[] p = parent.getWorldTransform();
            m[0] = p[0] * a + p[1] * c;
            m[1] = p[0] * b + p[1] * d;
            m[2] = p[0] * tx + p[1] * ty + p[2];
            m[3] = p[3] * a + p[4] * c;
            m[4] = p[3] * b + p[4] * d;
            m[5] = p[3] * tx + p[4] * ty + p[5];
        }
        return m;
    }

    /** World values are computed when read. */
    public void updateTransform() {
    }

    public Point localToGlobal(Point p, Point out) {
        float[] m = getWorldTransform();
        float px = p.getX();
        float py = p.getY();
        out.setX(m[0] * px + m[1] * py + m[2]);
        out.setY(m[3] * px + m[4] * py + m[5]);
        return out;
    }

    public Point localToGlobal(Point p) {
        return localToGlobal(p, new Point());
    }

    public Point globalToLocal(Point p, Point out) {
        float[] m = getWorldTransform();
        // A zero scale makes det 0, and the result becomes infinite or NaN.
        float det = m[0] * m[4] - m[1] * m[3];
        float dx = p.getX() - m[2];
        float dy = p.getY() - m[5];
        // The inverse of the 2x2 part, applied to the point minus the translation.
        out.setX((m[4] * dx - m[1] * dy) / det);
        out.setY((m[0] * dy - m[3] * dx) / det);
        return out;
    }

    public Point globalToLocal(Point p) {
        return globalToLocal(p, new Point());
    }

    /** The bounding box of a local rect's corners, in stage coordinates. */
    public Rect rectLocalToGlobal(Rect r) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        Point out = new Point();
        for (int i = 0; i < 4; i++) {
            // i from 0 to 3 gives the corners (x, y), (x+w, y), (x, y+h) and (x+w, y+h).
            Point corner = new Point(r.getX() + (i % 2) * r.getWidth(), r.getY() + (i / 2) * r.getHeight());
            localToGlobal(corner, out);
            minX = Math.min(minX, out.getX());
            minY = Math.min(minY, out.getY());
            maxX = Math.max(maxX, out.getX());
            maxY = Math.max(maxY, out.getY());
        }
        // The result is axis-aligned, so a rotated rect grows to its bounding box.
        return new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    /** The area that takes pointer hits, in local coordinates: the hit rect, else the own bounds. */
    protected Rect getLocalBounds() {
        // Plain objects take no hits here unless they have a hit rect.
        return null;
    }

    /** The topmost interactive visible object at the stage point, this or a descendant; null if none. */
    public DisplayObject hitTest(float stageX, float stageY) {
        // Checks only this object's own visible flag, not its ancestors'.
        if (!visible || !interactive) return null;
        Rect area = hitRect != null ? hitRect : getLocalBounds();
        if (area == null) return null;
        Point local = globalToLocal(new Point(stageX, stageY));
        return area.contains(local.getX(), local.getY()) ? this : null;
    }

    /** Advances time-driven state by one frame (ms). */
    public void tick(long deltaMs) {
    }

    @Override
    public String toString() {
        // The simple class name and the name, for example Quad(body_mc).
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
