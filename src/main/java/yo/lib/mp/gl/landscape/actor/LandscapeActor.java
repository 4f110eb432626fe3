package yo.lib.mp.gl.landscape.actor;

import rs.lib.mp.gl.actor.Actor2d;

/** An actor of a landscape in world coordinates, disposed when it leaves for good. */
public class LandscapeActor extends Actor2d {
    private boolean disposed;

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (getParent() != null) getParent().removeChild(this);
        doDispose();
    }

    protected void doDispose() {}
}
