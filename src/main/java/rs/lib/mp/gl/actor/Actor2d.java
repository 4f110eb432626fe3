package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.Point;

/**
 * An actor placed in world coordinates (x, y, z) that the projector (the landscape's camera) puts
 * on the screen each frame, facing its direction (1 left, 2 right: art faces right).
 */
public class Actor2d extends Actor {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;

    private float worldX;
    private float worldY;
    private float worldZ;
    private int direction = DIRECTION_RIGHT;
    private float worldScale = 1f;
    private Projector projector;

    public float getWorldX() { return worldX; }
    public void setWorldX(float value) { worldX = value; }
    public float getWorldY() { return worldY; }
    public void setWorldY(float value) { worldY = value; }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float value) { worldZ = value; }
    public int getDirection() { return direction; }
    public void setDirection(int value) { direction = value; }
    /**
     * The actor's own scale, not the projected scale held by the display object.
     */
    public float getScale() { return worldScale; }
    public Projector getProjector() { return projector; }
    public void setProjector(Projector value) { projector = value; }

    /** The actor's own scale, multiplied by the projection's scale at its depth. */
    @Override
    public void setScale(float value) {
        worldScale = value;
        // The projection overwrites the display scale each tick, so only worldScale lasts.
        super.setScale(value);
    }

    /** Places the actor on the screen from its world position and direction. */
    public void updateProjection() {
        // Without a projector the actor keeps its last screen position and scale.
        if (projector == null) return;
        Point p = new Point();
        // The projection scale times the own scale: depth scale 0.5 with worldScale 2 gives 1.
        float scale = projector.project(worldX, worldY, worldZ, p) * worldScale;
        setX(p.getX());
        setY(p.getY());
        // Left flips the art horizontally by negating scaleX; the art faces right.
        setScaleX(direction == DIRECTION_LEFT ? -scale : scale);
        setScaleY(scale);
    }

    @Override
    public void tick(long deltaMs) {
        super.tick(deltaMs);
        // Projected after the script has ticked, so this frame's world moves show at once.
        updateProjection();
    }
}
