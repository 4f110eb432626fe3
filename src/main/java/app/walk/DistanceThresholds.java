/*
 * Holds eight non-decreasing float thresholds and returns the same shared array on every call.
 */
package app.walk;

public abstract class DistanceThresholds {
    private static final float[] thresholds = new float[]{1400.0F, 1800.0F, 2000.0F, 4000.0F, 4000.0F, 4000.0F, 8000.0F, 12000.0F};

    public static final float[] getDistanceThresholds() {
        return thresholds;
    }
}
