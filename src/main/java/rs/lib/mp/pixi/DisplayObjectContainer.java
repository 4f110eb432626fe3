package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

/**
 * A display object holding children, drawn and hit in order (the last on top).
 */
public class DisplayObjectContainer extends DisplayObject {
    /**
     * The list order is the drawing order. hitTest walks it from the end, so the last child added
     * is the first one hit.
     */
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        // A child has one parent only, so it leaves its old container before it joins this one.
        if (child.parent != null) child.parent.removeChild(child);
        // A child taken out of this very container leaves one place less.
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
    }

    /** Removes the children, disposing the actors among them. */
    public void disposeChildren() {
        // Goes over a copy because removeChild shrinks the list while the loop runs.
        for (DisplayObject child : new ArrayList<>(children)) {
            removeChild(child);
            if (child instanceof app.spine.ActorModel) ((app.spine.ActorModel) child).dispose();
        }
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    /** The descendants the filter accepts, in depth-first order. */
    public List<DisplayObject> queryChildren(filters.NameFilter filter) {
        List<DisplayObject> out = new ArrayList<>();
        for (DisplayObject child : children) {
            if (filter.accept(child)) out.add(child);
            // Goes into every container, whether or not the filter took the container itself.
            if (child instanceof DisplayObjectContainer) out.addAll(((DisplayObjectContainer) child).queryChildren(filter));
        }
        return out;
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
        }
        return null;
    }

    /** The child of the name; with deep set, the first one found among the descendants too. */
    public DisplayObject getChildByNameOrNull(String name, boolean deep) {
        // Direct children are searched first, so a shallow match wins over a deeper one in an
        // earlier branch.
        DisplayObject child = getChildByNameOrNull(name);
        if (child != null || !deep) return child;
        for (DisplayObject c : children) {
            if (c instanceof DisplayObjectContainer) {
                DisplayObject found = ((DisplayObjectContainer) c).getChildByNameOrNull(name, true);
                if (found != null) return found;
            }
        }
        return null;
    }

    public DisplayObject getChildByName(String name) {
        DisplayObject child = getChildByNameOrNull(name);
        if (child == null) throw new IllegalStateException("No child " + name + " in " + this);
        return child;
    }

    /** A hit on a child wins over the container's own area. */
    @Override
    public DisplayObject hitTest(float stageX, float stageY) {
        // An invisible container hides its whole subtree from hits.
        if (!isVisible()) return null;
        // Goes from last to first, so the topmost child that reports a hit wins.
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject hit = children.get(i).hitTest(stageX, stageY);
            if (hit != null) return hit;
        }
        return super.hitTest(stageX, stageY);
    }

    @Override
    public void tick(long deltaMs) {
        // Ticks a copy, so a tick may add or remove children. A child added during the tick waits
        // for the next one.
        for (DisplayObject child : new ArrayList<>(children)) {
            child.tick(deltaMs);
        }
    }
}
