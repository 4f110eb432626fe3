package landscape;

import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import scene.Sprite;
import yo.lib.mp.model.landscape.LandscapeInfoDelta;

/**
 * A named place of a landscape's art: bound to the container of that name in its parent's (no
 * name: the parent's own), with child locations. It is told when it is initialised, when the
 * landscape info changes, when it is shown or hidden and when it is disposed, and it colours its
 * art by the landscape's light at its max distance.
 */
public class GameLocation {
    private final String name;
    private GameLocation parent;
    private final List<GameLocation> children = new ArrayList<>();
    private LandscapePart part;
    private DisplayObjectContainer container;
    private float maxDistance = 1000f;
    private final Colors colors = new Colors();
    private boolean initialized;
    /**
     * NaN means unset, so attach() leaves the container's scale and x alone.
     */
    private float scale = Float.NaN;
    private float offset = Float.NaN;
    private final List<LandscapePart> parts = new ArrayList<>();
    private final List<Sprite> sprites = new ArrayList<>();

    public GameLocation() {
        this(null);
    }

    public GameLocation(String name) {
        this.name = name;
    }

    /** The form a Kotlin constructor with default arguments has from Java: only the name is given. */
    public GameLocation(String name, Object unused, int defaultsMask, Object marker) {
        this(name);
    }

    public String getName() { return name; }
    public GameLocation getParent() { return parent; }
    public List<GameLocation> getChildren() { return children; }
    public DisplayObjectContainer getContainer() { return container; }
    public LandscapePart getPart() { return part; }
    /**
     * Needs attach() first; before it, part is null and this throws NullPointerException.
     */
    public LandscapeContext getContext() { return part.getContext(); }
    public float getMaxDistance() { return maxDistance; }
    public void setMaxDistance(float value) { maxDistance = value; }
    public Colors getColors() { return colors; }
    public boolean isInitialized() { return initialized; }

    /** The names of the locations from the root down, joined by "/". */
    public String getPath() {
        String own = name == null ? "" : name;
        // An unnamed location adds an empty segment: an unnamed root with a child "a" gives "/a".
        return parent == null ? own : parent.getPath() + "/" + own;
    }

    public String getSeason() { return getContext().getSeasonId(); }

    /**
     * Like getContext(), this throws before attach().
     */
    public float getScaleFactor() { return part.getView().getScale(); }

    /** Whether the art shows the location before anyone shows or hides it. */
    public boolean isDefaultVisible() { return container == null || container.isVisible(); }

    public void addLocation(GameLocation location) {
        location.parent = this;
        children.add(location);
        // A child added after attach is attached at once with the same part; earlier children wait
        // for attach().
        if (initialized) location.attach(part, container);
    }

    /** The location's container takes this scale (when attached, if it is not yet). */
    public void applyScale(float value) {
        scale = value;
        if (container != null) container.setScale(value);
    }

    /** The location's container is moved by this x offset (when attached, if it is not yet). */
    public void applyOffset(float value) {
        offset = value;
        if (container != null) container.setX(value);
    }

    /** A part (a house) of the location: it joins the landscape part the location is attached to, in order. */
    public void addChild(LandscapePart child) {
        parts.add(child);
        // A part added before attach joins the landscape part in attach(), in the order added.
        if (initialized) part.addChild(child);
    }

    /** A sprite of the location, kept in the order added (its art is in the location's container). */
    public void addChild(Sprite sprite) {
        sprites.add(sprite);
    }

    /** Binds the location to its container in the parent's, then initialises it and its children. */
    public void attach(LandscapePart part, DisplayObjectContainer parentContainer) {
        this.part = part;
        // The cast requires the named child to be a container.
        container = name == null ? parentContainer : (DisplayObjectContainer) parentContainer.getChildByName(name);
        if (!Float.isNaN(scale)) container.setScale(scale);
        if (!Float.isNaN(offset)) container.setX(offset);
        // Parts join before onInit(), so onInit() sees them in the landscape part.
        for (LandscapePart child : parts) part.addChild(child);
        onInit();
        // Set before the children attach, so a location added meanwhile attaches at once;
        // iterating a copy keeps it from attaching twice.
        initialized = true;
        for (GameLocation child : new ArrayList<>(children)) child.attach(part, container);
    }

    public void infoChanged(LandscapeInfoDelta delta) {
        // Ignored before attach and after dispose.
        if (!initialized) return;
        onInfoChanged(delta);
        for (GameLocation child : children) child.infoChanged(delta);
    }

    public void setVisible(boolean value) {
        // No callback when the visibility is unchanged; it needs attach() first.
        if (container.isVisible() == value) return;
        container.setVisible(value);
        onVisibleChanged(value);
    }

    public void dispose() {
        if (!initialized) return;
        // Children are disposed before this location's own onDispose().
        for (GameLocation child : children) child.dispose();
        onDispose();
        initialized = false;
    }

    /** The first object of this name in the location's art, at any depth; null when none. */
    public DisplayObject findChild(String childName) {
        // Depth-first: a child's descendants are searched before its next sibling.
        return findIn(container, childName);
    }

    private static DisplayObject findIn(DisplayObjectContainer c, String childName) {
        for (DisplayObject child : c.getChildren()) {
            if (childName.equals(child.getName())) return child;
            if (child instanceof DisplayObjectContainer) {
                DisplayObject found = findIn((DisplayObjectContainer) child, childName);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Colours the object by the landscape's light at the location's distance. */
    public void applyLandscapeColor(DisplayObject obj, String season) {
        getContext().apply(obj.requestColorTransform(), maxDistance);
    }

    /** Colours the object by a light of the landscape (key: "light" for lamps). */
    public void applyLightColor(DisplayObject obj, String season, String key) {
        getContext().apply(obj.requestColorTransform(), maxDistance, key);
    }

    protected void onInit() {}
    protected void onInfoChanged(LandscapeInfoDelta delta) {}
    protected void onVisibleChanged(boolean value) {}
    protected void onDispose() {}

    /** Colour transforms (eight floats) a location fills and applies. */
    public static class Colors {
        public final float[] base = identity();
        public final float[] light = identity();
        public final float[] glow = identity();

        private static float[] identity() {
            // The identity: multipliers r, g, b and a are 1 and all four offsets are 0.
            return new float[] {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        }
    }
}
