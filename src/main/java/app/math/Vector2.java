package app.math;

import java.util.Random;

/**
 * A 2-D float vector (world x, z or an image point). The arithmetic returns new vectors; only
 * normalize, setLength and limit change this one.
 */
public class Vector2 {
    /**
     * One generator shared by both random methods.
     */
    private static final Random RANDOM = new Random();

    /**
     * Public and returned by every array getter below, so writes through any of them change this
     * vector.
     */
    public final float[] data;

    public Vector2(float v) {
        this(v, v);
    }

    public Vector2(float x, float y) {
        data = new float[]{x, y};
    }

    /**
     * All six array getters return this same array.
     */
    public float[] getData() { return data; }
    public float[] coords() { return data; }
    public float[] getCoords() { return data; }
    public float[] getValues() { return data; }
    public float[] toFloatArray() { return data; }
    public float[] toArray() { return data; }
    public float getX() { return data[0]; }
    public void setX(float value) { data[0] = value; }
    public float getY() { return data[1]; }
    public void setY(float value) { data[1] = value; }

    public Vector2 copy() { return new Vector2(data[0], data[1]); }
    public Vector2 add(Vector2 o) { return new Vector2(data[0] + o.data[0], data[1] + o.data[1]); }
    public Vector2 plus(Vector2 o) { return add(o); }
    public Vector2 sub(Vector2 o) { return new Vector2(data[0] - o.data[0], data[1] - o.data[1]); }
    public Vector2 minus(Vector2 o) { return sub(o); }
    /**
     * Scales both components by s; the overload below multiplies component by component.
     */
    public Vector2 mul(float s) { return new Vector2(data[0] * s, data[1] * s); }
    public Vector2 times(float s) { return mul(s); }
    /** Component-wise product. */
    public Vector2 mul(Vector2 o) { return new Vector2(data[0] * o.data[0], data[1] * o.data[1]); }
    public Vector2 div(float s) { return new Vector2(data[0] / s, data[1] / s); }
    public float dot(Vector2 o) { return data[0] * o.data[0] + data[1] * o.data[1]; }
    public float lengthSquared() { return dot(this); }
    public float length() { return (float) Math.sqrt(lengthSquared()); }
    /** The angle from the x axis, in radians. */
    public float angle() { return (float) Math.atan2(data[1], data[0]); }

    public Vector2 normalized() {
        float l = length();
        // A zero vector gives a new zero vector instead of dividing by zero.
        return l == 0f ? new Vector2(0f) : div(l);
    }

    /**
     * Changes this vector; at zero length it is left as it is.
     */
    public Vector2 normalize() {
        float l = length();
        if (l != 0f) {
            data[0] /= l;
            data[1] /= l;
        }
        return this;
    }

    public Vector2 setLength(float value) {
        // A zero vector stays zero whatever the length, since normalize leaves it unchanged.
        normalize();
        data[0] *= value;
        data[1] *= value;
        return this;
    }

    /** Rotates this vector in place by the angle in degrees (counter-clockwise) and returns it. */
    public Vector2 rotate(float degrees) {
        // Example: (1, 0) turned 90 gives about (0, 1); float cos and sin leave tiny errors.
        double a = Math.toRadians(degrees);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        float x = data[0];
        float y = data[1];
        data[0] = x * c - y * s;
        data[1] = x * s + y * c;
        return this;
    }

    /** Shortens this vector to the length when it is longer. */
    public Vector2 limit(float max) {
        // Compares squares to skip a square root; a vector no longer than max is untouched.
        if (lengthSquared() > max * max) setLength(max);
        return this;
    }

    /** A vector with each component random in [-range, range]. */
    public static Vector2 random(float range) {
        // Each component is drawn on its own, so the points fill a square, not a circle.
        return new Vector2((RANDOM.nextFloat() * 2 - 1) * range, (RANDOM.nextFloat() * 2 - 1) * range);
    }

    /** A random point within the circle of the radius. */
    public static Vector2 randomInCircle(float r) {
        double a = RANDOM.nextDouble() * Math.PI * 2;
        // The square root spreads points evenly over the area; a plain random distance would crowd
        // them near the centre.
        double d = Math.sqrt(RANDOM.nextDouble()) * r;
        return new Vector2((float) (Math.cos(a) * d), (float) (Math.sin(a) * d));
    }

    @Override
    public String toString() { return "Vector2(" + data[0] + ", " + data[1] + ")"; }
}
