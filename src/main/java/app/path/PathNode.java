package app.path;

import app.math.Vector2;

/** A numbered node of the route graph at a world point (x, z). */
public class PathNode {
    public final int id;
    /**
     * Only the reference is final: the Vector2 can still change, and toPoint and getArea return
     * this same object.
     */
    public final Vector2 position;

    public PathNode(int id, Vector2 position) {
        this.id = id;
        this.position = position;
    }

    public int getId() { return id; }
    public Vector2 getPosition() { return position; }
    public Vector2 toPoint() { return position; }
    public Vector2 getArea() { return position; }
}
