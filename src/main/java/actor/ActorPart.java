package actor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rect;

/**
 * The visual part of an actor: its display object, which it loads, measures and animates.
 */
public abstract class ActorPart {
    /**
     * Set once at construction; both getters below return this same object.
     */
    private final DisplayObject displayObject;

    protected ActorPart(DisplayObject displayObject) {
        this.displayObject = displayObject;
    }

    public DisplayObject getDisplayObject() { return displayObject; }
    /**
     * Returns the same object as getDisplayObject.
     */
    public DisplayObject getContent() { return displayObject; }

    public abstract Rect computeBounds();

    /** Loads the part's art; the callback hears whether this call did the load. */
    public abstract void ensureLoaded(Function1<? super Boolean, Unit> callback);

    public abstract void setHitRect(Rect bounds);

    public abstract void setAnimation(int repeat, String animationName, boolean resetMyState, boolean isWaiting);

    public abstract void setPlaying(boolean value);
}
