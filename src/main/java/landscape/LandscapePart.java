package landscape;

import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Quad;
import rs.lib.mp.task.Task;
import yo.lib.mp.gl.landscape.core.PlaceholderArt;
import yo.lib.mp.gl.landscape.core.ScreenController;
import yo.lib.mp.model.landscape.LandscapeInfoDelta;

/**
 * A part of a landscape's scene: a content container in its parent's, at a distance, with child
 * parts drawn over it in the order they were added. Attached, it builds its art (a placeholder: one
 * solid shape), then its children; it is laid out again when the view is resized and told of
 * changes of the landscape info.
 */
public class LandscapePart {
    private final String path;
    private String name;
    private LandscapePart parent;
    private final List<LandscapePart> children = new ArrayList<>();
    private SpineStateHost view;
    private DisplayObjectContainer contentContainer;
    private boolean attached;
    private boolean disposed;
    private boolean group;
    private boolean underlay;
    private boolean enabled = true;
    /**
     * NaN means unset; getDistance then falls back to the parent's distance, then to the max
     * distance.
     */
    private float distance = Float.NaN;
    private float maxDistance = Float.NaN;
    private String assetPath;
    /** The placeholder art, null for a part that shows none of its own. */
    protected Quad shape;

    public LandscapePart() {
        this(null);
    }

    public LandscapePart(String path) {
        this.path = path;
        this.name = path;
    }

    public String getPath() { return path; }
    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public LandscapePart getParent() { return parent; }
    public List<LandscapePart> getChildren() { return children; }
    public SpineStateHost getView() { return view; }
    void setView(SpineStateHost value) { view = value; }
    public ScreenController getLandscape() { return view.getScreen(); }
    public LandscapeContext getContext() { return view.getContext(); }
    /** The landscape context, the model the part shows. */
    public LandscapeContext getModel() { return view.getContext(); }
    public DisplayObjectContainer container() { return contentContainer; }
    public DisplayObjectContainer getPixiRoot() { return contentContainer; }
    public DisplayObjectContainer getWorldContainer() { return contentContainer; }
    public DisplayObjectContainer getContentContainer() { return contentContainer; }
    public DisplayObjectContainer getContainer() { return contentContainer; }
    public boolean isAttached() { return attached; }
    public boolean isDisposed() { return disposed; }
    public boolean isGroup() { return group; }
    public void setGroup(boolean value) { group = value; }
    public boolean isUnderlay() { return underlay; }
    public void setUnderlay(boolean value) { underlay = value; }
    public String getAssetPath() { return assetPath; }
    public void setAssetPath(String value) { assetPath = value; }
    public void setDistance(float value) { distance = value; }
    public void setMaxDistance(float value) { maxDistance = value; }
    public float getMaxDistance() { return maxDistance; }

    /** The part's own distance, else its parent's, else its max distance; 1000 when none is set. */
    public float getDistance() {
        if (!Float.isNaN(distance)) return distance;
        // Only the parent's own field is read, not its fallback. A parent with no distance of its
        // own sends the lookup to this part's max distance, and then to 1000.
        if (parent != null && !Float.isNaN(parent.distance)) return parent.distance;
        return Float.isNaN(maxDistance) ? 1000f : maxDistance;
    }

    public boolean isEnabled() { return enabled; }

    /** A disabled part is not shown. */
    public void setEnabled(boolean value) {
        enabled = value;
        // Before attach there is no container; attach applies enabled to the container it makes.
        if (contentContainer != null) contentContainer.setVisible(value);
    }

    public void addChild(LandscapePart part) {
        part.parent = this;
        children.add(part);
        // A child added after attach is attached at once into this part's container. One added
        // before is attached by the loop in attach.
        if (attached) part.attach(view, contentContainer);
    }

    /** The root part is attached by its landscape into the view's container. */
    public void attach(SpineStateHost view, DisplayObjectContainer parentContainer) {
        this.view = view;
        contentContainer = new DisplayObjectContainer();
        contentContainer.setName(name);
        contentContainer.setVisible(enabled);
        // An underlay goes to index 0, below everything already in the parent's container. The
        // parent's own shape is added before its children attach, so this puts the underlay below
        // that shape too.
        if (underlay) parentContainer.addChildAt(contentContainer, 0);
        else parentContainer.addChild(contentContainer);
        shape = createShape();
        if (shape != null) contentContainer.addChild(shape);
        doAttach();
        // Set after doAttach, so a child added in doAttach is attached once, by the loop below,
        // and not also by addChild.
        attached = true;
        // The loop runs over a copy. A child's attach may add parts to this one; those are
        // attached by addChild and are not in the copy, so none is attached twice.
        for (LandscapePart child : new ArrayList<>(children)) child.attach(view, contentContainer);
        doAfterAttach();
        // This runs after the whole subtree is attached. Children laid out in their own attach are
        // laid out again here.
        layout();
    }

    public void detach() {
        // Detaching a part that is not attached does nothing, so dispose may call this on a part
        // already detached.
        if (!attached) return;
        for (LandscapePart child : children) child.detach();
        doDetach();
        DisplayObjectContainer p = contentContainer.getParent();
        // The container is kept. A later attach makes a new one.
        if (p != null) p.removeChild(contentContainer);
        attached = false;
    }

    public void dispose() {
        if (disposed) return;
        // The whole subtree leaves the scene before any part's dispose hook runs.
        detach();
        for (LandscapePart child : children) child.dispose();
        doDispose();
        disposed = true;
    }

    public void layout() {
        if (!attached) return;
        if (shape != null) layoutShape(shape);
        doLayout();
        for (LandscapePart child : children) child.layout();
    }

    public void infoChanged(LandscapeInfoDelta delta) {
        if (!attached) return;
        // Only changes to all or to the light retint the shape.
        if (shape != null && (delta.getAll() || delta.getLight())) tintShape(shape);
        doInfoChanged(delta);
        for (LandscapePart child : children) child.infoChanged(delta);
    }

    /** Adds the load tasks of this part and its children to the list. */
    public void collectLoadTasks(List<Task> out) {
        // A part's load runs before it is attached, so it gets its view from its parent here.
        if (view == null && parent != null) view = parent.view;
        Task task = createLoadTask();
        if (task != null) out.add(task);
        for (LandscapePart child : children) child.collectLoadTasks(out);
    }

    /** The work the part needs done before it is attached; none by default. */
    public Task createLoadTask() {
        return null;
    }

    /** Runs a debug command; returns true when the part knew it. */
    public boolean handleCommand(String id) {
        for (LandscapePart child : children) {
            // The search is depth first in child order and stops at the first part that knows the
            // command.
            if (child.handleCommand(id)) return true;
        }
        return false;
    }

    /** The placeholder art of the part; none by default. */
    protected Quad createShape() {
        return null;
    }

    /** A band across the view on the ground at the part's distance, art units high. */
    protected void layoutShape(Quad shape) {
        PlaceholderArt.layoutBand(view, shape, getDistance());
        tintShape(shape);
    }

    /** The shape takes the light of the moment at the part's distance. */
    protected void tintShape(Quad shape) {
        getContext().apply(shape.requestColorTransform(), getDistance());
    }

    protected void doAttach() {}
    protected void doAfterAttach() {}
    protected void doDetach() {}
    protected void doDispose() {}
    protected void doLayout() {}
    protected void doInfoChanged(LandscapeInfoDelta delta) {}
}
