package app.math;

/** An RGBA colour of four floats (r, g, b, a); the second argument of ColorTransform.multiply. */
public class Vector4 {
    public final float[] data;

    public Vector4(float r, float g, float b, float a) {
        data = new float[] {r, g, b, a};
    }

    public Vector4(Vector3 rgb, float a) {
        this(rgb.data[0], rgb.data[1], rgb.data[2], a);
    }

    /**
     * A new Vector3 on each call; changing it leaves this colour unchanged.
     */
    public Vector3 getRgb() { return new Vector3(data[0], data[1], data[2]); }
    /**
     * getW and getA both read data[3], the alpha.
     */
    public float getW() { return data[3]; }
    public float getR() { return data[0]; }
    public float getG() { return data[1]; }
    public float getB() { return data[2]; }
    public float getA() { return data[3]; }
}
