package scene;

/**
 * A named landscape sprite part at a scale; turnable ones mirror with the landscape.
 */
public class Sprite {
    public final String id;
    public final float scale;
    /**
     * False unless set, so a new sprite does not mirror with the landscape.
     */
    public boolean turnable;

    public Sprite(String id, float scale) {
        this.id = id;
        this.scale = scale;
    }
}
