package rs.lib.mp.pixi;

/**
 * A pointer event in stage coordinates. The action codes are Android's (0 down, 1 up, 2 move,
 * 3 cancel); an up that ends a press without a drag is a tap.
 */
public class RsMotionEvent extends PixiEvent {
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int MOVE = 2;
    public static final int CANCEL = 3;

    public final int action;
    public final float x;
    public final float y;
    /**
     * A listener sets this to stop Stage handing the event further up.
     */
    public boolean consumed;
    /**
     * Stage sets this on every dispatch.
     */
    boolean tap;
    /** The object hit, set while the event is handed to it and its ancestors. */
    public DisplayObject target;

    public RsMotionEvent(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public int getAction() { return action; }
    public boolean isDown() { return action == DOWN; }
    public boolean isMove() { return action == MOVE; }
    public boolean isUp() { return action == UP; }
    public boolean isTap() { return tap; }
    /**
     * Always true: events here have one pointer.
     */
    public boolean isPrimary() { return true; }
}
