package app.welrivex;

import java.util.ArrayList;
import java.util.List;
import landscape.LandscapeContext;
import landscape.SpineStateHost;
import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.gl.actor.Projector;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Stage;
import sound.SoundManager;

/**
 * The street life of a town landscape: its streets, the container its actors stand in, the
 * projection of world points (art x, height, depth) to the screen, and its sound.
 */
public class WelriVex {
    private final SpineStateHost view;
    private final DisplayObjectContainer container;
    private final SoundManager soundManager;
    private final List<Street> streets = new ArrayList<>();
    private float referenceZ = Float.NaN;
    private final Projector projector = this::project;

    public WelriVex(SpineStateHost view, DisplayObjectContainer container, SoundManager soundManager) {
        this.view = view;
        this.container = container;
        this.soundManager = soundManager;
    }

    public LandscapeContext getContext() { return view.getContext(); }
    public SpineStateHost getView() { return view; }
    public Stage getStage() { return view.getRenderer().getStage(); }
    public DisplayObjectContainer getContainer() { return container; }
    public SoundManager getSoundManager() { return soundManager; }
    public Projector getProjector() { return projector; }

    /** The depth at which sounds are heard at full volume; NaN when unset. */
    public float getReferenceZ() { return referenceZ; }
    public void setReferenceZ(float value) { referenceZ = value; }

    public List<Street> getStreets() { return streets; }

    public void addStreet(Street street) {
        street.setOwner(this);
        streets.add(street);
    }

    /** Screen point of a world point: x in art units from the view centre, y up, z the depth. */
    public float project(float x, float y, float z, Point out) {
        float scale = view.scaleAt(z);
        out.setX(view.getCameraSettings().getCenterX() + x * scale);
        out.setY(view.groundYAt(z) - y * scale);
        return scale;
    }

    /** Puts an actor in the street's container, projected by the street's camera. */
    public void addActor(Actor2d actor) {
        actor.setProjector(projector);
        actor.updateProjection();
        container.addChild(actor);
    }
}
