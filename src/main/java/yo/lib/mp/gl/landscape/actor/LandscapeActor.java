package yo.lib.mp.gl.landscape.actor;

import landscape.SpineStateHost;
import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;

/**
 * An actor of a landscape in world coordinates, holding display objects, placed by its view's
 * projector when it has a view; disposed when it leaves for good.
 */
public class LandscapeActor extends Actor2d {
    private SpineStateHost view;
    private boolean zOrderUpdateEnabled;
    private boolean disposed;

    public LandscapeActor() {
    }

    public LandscapeActor(SpineStateHost view, DisplayObject content) {
        this.view = view;
        // This constructor needs a view; the no-argument one leaves the view and projector unset.
        setProjector(view.getProjector());
        addChild(content);
    }

    public SpineStateHost getView() { return view; }
    public boolean isZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
    public void setZOrderUpdateEnabled(boolean value) { zOrderUpdateEnabled = value; }

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        // Dispose runs once; later calls do nothing, so doDispose never repeats.
        if (disposed) return;
        disposed = true;
        if (getParent() != null) getParent().removeChild(this);
        doDispose();
    }

    /**
     * A subclass hook, called once after the actor has left its parent.
     */
    protected void doDispose() {}
}
