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
import app.street.man.Man;
import app.street.man.ManHost;
import app.street.vehicle.Vehicle;
import rs.lib.mp.pixi.DisplayObject;
import sound.SoundManager;

/**
 * The street life of a town landscape: its streets, the container its actors stand in, the
 * projection of world points (art x, height, depth) to the screen, and its sound.
 */
public class WelriVex implements ManHost {
    private final SpineStateHost view;
    private final DisplayObjectContainer container;
    private final SoundManager soundManager;
    private final List<Street> streets = new ArrayList<>();
    private float referenceZ = Float.NaN;
    private final Projector projector = this::project;
    private final List<StreetScene> scenes = new ArrayList<>();
    private final List<Vehicle> vehicles = new ArrayList<>();
    private int vehicleCount;
    /** Ticks the street life with the frames of the stage. */
    private final DisplayObject ticker = new DisplayObject() {
        @Override
        public void tick(long deltaMs) {
            WelriVex.this.tick(deltaMs);
        }
    };

    public WelriVex(SpineStateHost view, DisplayObjectContainer container, SoundManager soundManager) {
        this.view = view;
        this.container = container;
        this.soundManager = soundManager;
        ticker.setName("ticker");
        container.addChild(ticker);
    }

    protected void tick(long deltaMs) {
        for (StreetScene scene : new ArrayList<>(scenes)) scene.tick(deltaMs);
    }

    public void addScene(StreetScene scene) { scenes.add(scene); }

    /** The vehicles on the streets now. */
    public List<Vehicle> getVehicles() { return vehicles; }

    /** How many vehicles have set out. */
    public int getVehicleCount() { return vehicleCount; }

    public void addVehicle(Vehicle vehicle) {
        vehicles.add(vehicle);
        vehicleCount++;
        addActor(vehicle);
    }

    public void removeVehicle(Vehicle vehicle) {
        vehicles.remove(vehicle);
        container.removeChild(vehicle);
    }

    @Override
    public boolean hasActor(Man man) { return man.getParent() == container; }

    @Override
    public void removeActor(Man man) { container.removeChild(man); }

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
