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
    /** Switches of the crowd: men at all, and door trips. */
    public static boolean isMenEnabled = true;
    /**
     * These switches are static, so they apply to every WelriVex at once.
     */
    public static boolean isDoorTripsEnabled = true;

    private final SpineStateHost view;
    private final DisplayObjectContainer container;
    private final SoundManager soundManager;
    private final List<Street> streets = new ArrayList<>();
    private float referenceZ = Float.NaN;
    /**
     * The projector is bound to this instance's project().
     */
    private final Projector projector = this::project;
    private final List<StreetScene> scenes = new ArrayList<>();
    private final List<Vehicle> vehicles = new ArrayList<>();
    private int vehicleCount;
    private final List<Man> men = new ArrayList<>();
    private final List<DoorLocationBase> doorLocations = new ArrayList<>();
    private final List<Renderable> avenues = new ArrayList<>();
    private final List<Bench> benches = new ArrayList<>();
    private final List<seating.Seating> seatings = new ArrayList<>();
    private final List<Walkway> walkways = new ArrayList<>();
    private final List<Pavement> pavements = new ArrayList<>();
    private List<?> houses;
    private Gathering gathering;
    private PedestrianManager pedestrianManager;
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
        // The clock advances first, so clock listeners (spawners, bench turns) run before the
        // scenes in the same frame.
        getContext().getStage().getClock().advance(deltaMs);
        // Iterates a copy, so a scene added during a tick causes no
        // ConcurrentModificationException.
        for (StreetScene scene : new ArrayList<>(scenes)) scene.tick(deltaMs);
    }

    public void addScene(StreetScene scene) { scenes.add(scene); }

    /** The vehicles on the streets now. */
    public List<Vehicle> getVehicles() { return vehicles; }

    /** How many vehicles have set out. */
    public int getVehicleCount() { return vehicleCount; }

    public void addVehicle(Vehicle vehicle) {
        vehicles.add(vehicle);
        // vehicleCount only ever grows; removeVehicle leaves it as it is.
        vehicleCount++;
        addActor(vehicle);
    }

    public void removeVehicle(Vehicle vehicle) {
        vehicles.remove(vehicle);
        container.removeChild(vehicle);
    }

    /** The crowd of the street, made once its places are laid out; start() sets it going. */
    public PedestrianManager createPedestrianManager() {
        pedestrianManager = new PedestrianManager(this);
        return pedestrianManager;
    }

    public PedestrianManager getPedestrianManager() { return pedestrianManager; }
    public ManHost getMenLayer() { return this; }
    public StreetLifeModel getModel() { return new StreetLifeModel(getContext().getMomentModel()); }
    /** Where the visitors' looks come from. */
    public Object getSettingsSource() { return "street"; }
    public List<Man> getMen() { return men; }
    public boolean containsMan(Man man) { return men.contains(man); }

    /** The man joins the street's crowd and stands in its container. */
    public void addMan(Man man) {
        // A man already in the crowd is ignored.
        if (men.contains(man)) return;
        men.add(man);
        addActor(man);
        // Men added before createPedestrianManager are not passed to the manager.
        if (pedestrianManager != null) pedestrianManager.addMan(man);
    }

    public void removeMan(Man man) {
        men.remove(man);
        container.removeChild(man);
        if (pedestrianManager != null) pedestrianManager.removeMan(man);
    }

    public List<DoorLocationBase> getDoorLocations() { return doorLocations; }
    public void addDoorLocation(DoorLocationBase location) { doorLocations.add(location); }
    public List<?> getHouses() { return houses; }
    public void setHouses(List<?> value) { houses = value; }
    public boolean getHasAvenues() { return !avenues.isEmpty(); }
    public List<Renderable> getAvenues() { return avenues; }
    public List<Bench> getBenches() { return benches; }
    public List<seating.Seating> getSeatings() { return seatings; }
    public List<Walkway> getWalkways() { return walkways; }
    public List<Pavement> getPavements() { return pavements; }
    public Gathering getGathering() { return gathering; }
    public void setGathering(Gathering value) { gathering = value; }
    public void addAvenue(Renderable avenue) {
        avenue.setOwner(this);
        avenues.add(avenue);
    }

    /** The bench, and its seats among the seatings. */
    public void addBench(Bench bench) {
        benches.add(bench);
        seatings.add(bench.getSeating());
    }

    public void addWalkway(Walkway walkway) { walkways.add(walkway); }

    /** The roads: the streets and the avenues, streets first. */
    public List<StreetSegment> getRoads() {
        // Streets come first, so street i is road i, which getStreetIndices relies on.
        List<StreetSegment> roads = new ArrayList<>(streets);
        roads.addAll(avenues);
        return roads;
    }

    /** The indices of the streets among the roads. */
    public int[] getStreetIndices() {
        int[] result = new int[streets.size()];
        for (int i = 0; i < result.length; i++) result[i] = i;
        return result;
    }

    /** The street whose depth span holds z (where an avenue crosses it); null for none. */
    public StreetSegment findRoadAt(float z) {
        for (StreetSegment s : streets) {
            // Bounds are inclusive; the first matching street in the list wins.
            if (z >= Math.min(s.getStartZ(), s.getEndZ()) && z <= Math.max(s.getStartZ(), s.getEndZ())) return s;
        }
        return null;
    }

    /** Places men walk to: the fronts of the doors. */
    public boolean hasDestinations() { return !doorLocations.isEmpty(); }

    /** The front of a random door; null when there is none. */
    public Rect randomDestination(Bench start) {
        if (doorLocations.isEmpty()) return null;
        // createPedestrianManager must have run before this, or getRouter() is called on null.
        DoorLocationBase location = doorLocations.get((int) (Math.random() * doorLocations.size()));
        return pedestrianManager.getRouter().front(location);
    }

    /** The street x at depth z of a screen x. */
    public float worldXAt(float screenX, float z) {
        // This is the inverse of project's x: screenX = centerX + x × scaleAt(z).
        return (screenX - view.getCameraSettings().getCenterX()) / view.scaleAt(z);
    }

    public void dispose() {
        if (pedestrianManager != null) pedestrianManager.dispose();
        // Men and vehicles are left in the container.
        container.removeChild(ticker);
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
        // The scale is returned so callers can size the actor at that depth; a higher y gives a
        // smaller screen y.
        return scale;
    }

    /** Puts an actor in the street's container, projected by the street's camera. */
    public void addActor(Actor2d actor) {
        // The projector is set and applied before the actor joins the container.
        actor.setProjector(projector);
        actor.updateProjection();
        container.addChild(actor);
    }
}
