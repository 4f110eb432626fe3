package yo.lib.mp.model.landscape;

/**
 * One view of a landscape: the rotation of its photo in degrees (0, 90, 180 or 270) and the
 * horizon level in photo pixels (-1 while unset).
 */
public class LandscapeViewManifest {
    private final LandscapeManifest manifest;
    private int rotation;
    private int horizonLevel = -1;

    LandscapeViewManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Package-private: outside code turns the view with rotate.
     */
    void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** Turns the view by degrees (a multiple of 90; negative turns left). */
    public void rotate(int degrees) {
        // Keeps the value within 0 to 359 even for negative turns, so 0 turned by -90 gives 270.
        rotation = ((rotation + degrees) % 360 + 360) % 360;
    }

    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int level) {
        horizonLevel = level;
    }

    public boolean isHorizonLevelSet() {
        // Any negative level counts as unset, not only -1.
        return horizonLevel >= 0;
    }

    public void resetHorizonLevel() {
        horizonLevel = -1;
    }

    void copyFrom(LandscapeViewManifest view) {
        rotation = view.rotation;
        horizonLevel = view.horizonLevel;
    }
}
