package yo.lib.mp.gl.landscape.actor;

import landscape.SpineStateHost;
import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;

/**
 * A world-space actor holding display objects, placed by its view's projector.
 */
public class LandscapeActor extends Actor2d {
    private final SpineStateHost view;
    private boolean zOrderUpdateEnabled;

    public LandscapeActor(SpineStateHost view, DisplayObject content) {
        this.view = view;
        setProjector(view.getProjector());
        addChild(content);
    }

    public SpineStateHost getView() { return view; }
    public boolean isZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
    public void setZOrderUpdateEnabled(boolean value) { zOrderUpdateEnabled = value; }
}
