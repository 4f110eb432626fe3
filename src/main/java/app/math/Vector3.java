package app.math;

/**
 * A 3-float vector (a world point or a velocity). The arithmetic returns new vectors.
 */
public class Vector3 {
    public final float[] data;

    public Vector3(float v) {
        this(v, v, v);
    }

    public Vector3(float x, float y, float z) {
        data = new float[]{x, y, z};
    }

    public float[] getData() { return data; }
    public float[] getComponents() { return data; }
    public float[] getValues() { return data; }

    public Vector3 add(Vector3 o) { return new Vector3(data[0] + o.data[0], data[1] + o.data[1], data[2] + o.data[2]); }
    public Vector3 sub(Vector3 o) { return new Vector3(data[0] - o.data[0], data[1] - o.data[1], data[2] - o.data[2]); }
    public float length() { return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2]); }
    public Vector3 mul(float s) { return new Vector3(data[0] * s, data[1] * s, data[2] * s); }

    /** Scales this vector in place to the length (a zero vector stays zero) and returns it. */
    public Vector3 normalize(float value) {
        float l = length();
        if (l > 0f) {
            for (int i = 0; i < 3; i++) data[i] = data[i] / l * value;
        }
        return this;
    }

    /** The components read as red, green and blue in 0..1, packed as 0xRRGGBB. */
    public int toColor() {
        int r = Math.round(Math.max(0f, Math.min(1f, data[0])) * 255);
        int g = Math.round(Math.max(0f, Math.min(1f, data[1])) * 255);
        int b = Math.round(Math.max(0f, Math.min(1f, data[2])) * 255);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public String toString() { return "Vector3(" + data[0] + ", " + data[1] + ", " + data[2] + ")"; }
}
