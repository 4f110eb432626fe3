package app.math;

/** An RGBA colour of four floats (r, g, b, a); the second argument of ColorTransform.multiply. */
public class Vector4 {
    public final float[] data;

    public Vector4(float r, float g, float b, float a) {
        data = new float[] {r, g, b, a};
    }

    public float getR() { return data[0]; }
    public float getG() { return data[1]; }
    public float getB() { return data[2]; }
    public float getA() { return data[3]; }
}
