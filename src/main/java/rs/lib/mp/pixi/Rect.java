/*
 * Keeps a mutable rectangle as position plus size, with a half-open point test, copying, exact
 * field-by-field comparison and area.
 */
package rs.lib.mp.pixi;

/**
 * A rectangle (x, y, width, height).
 */
public class Rect {
    private float x;
    private float y;
    private float width;
    private float height;

    public Rect() {
    }

    public Rect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }
    public void setX(float value) { x = value; }
    public float getY() { return y; }
    public void setY(float value) { y = value; }
    public float getWidth() { return width; }
    public void setWidth(float value) { width = value; }
    public float getHeight() { return height; }
    public void setHeight(float value) { height = value; }

    public boolean contains(float px, float py) {
        // The test is half-open, so the right and bottom edges are outside: Rect(0, 0, 10, 10)
        // contains (0, 0) and (9.9, 5) but not (10, 5). A zero or negative width or height
        // contains no point.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public Rect copy() {
        return new Rect(x, y, width, height);
    }

    /** Whether the other rectangle has the same position and size. */
    public boolean sameAs(Rect other) {
        // Floats are compared exactly, and null gives false.
        return other != null && x == other.x && y == other.y && width == other.width && height == other.height;
    }

    public float getArea() {
        // Width and height are never clamped, so one negative side gives a negative area.
        return width * height;
    }

    @Override
    public String toString() {
        return "Rect(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
