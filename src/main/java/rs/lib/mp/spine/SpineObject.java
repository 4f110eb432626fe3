package rs.lib.mp.spine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.pixi.Quad;
import rs.lib.mp.pixi.Rect;
import rs.lib.mp.pixi.Renderable;
import rs.lib.mp.thread.ThreadDispatcher;

/**
 * Stands for a Spine skeleton display object. Skeletons and atlases are missing art, so a loaded
 * object is a placeholder skeleton: it has every animation asked for (one second long) and shows as
 * one solid shape (a child quad). It keeps what the runtime would: the animation state (advanced
 * with the frame clock while playing), skeleton and skin, slot attachments and colour transforms,
 * and skeletons attached to slots (kept as children, so they tick and draw with it).
 */
public class SpineObject extends Renderable {
    /**
     * The side of the placeholder square, in local units.
     */
    public static final float SHAPE_SIZE = 100f;

    private final MpPixiRenderer renderer;
    /**
     * Owned by this object, so it is never the null state.
     */
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private final Quad shape = new Quad();
    private final Map<String, String> attachments = new HashMap<>();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, SpineObject> slotSkeletons = new HashMap<>();
    /** Where each slot skeleton stood before it was attached, so that it goes back there when removed. */
    private final Map<SpineObject, DisplayObjectContainer> slotOwners = new HashMap<>();
    private String path;
    private List<String> skeletonNames;
    private String skeletonName;
    private boolean playing = true;
    private float defaultMix;

    public SpineObject(MpPixiRenderer renderer) {
        this.renderer = renderer;
        shape.setName("placeholder");
        shape.setColor(0x808080);
        // The shape spans x -50 to 50 and y -100 to 0: centred on the origin and standing on it.
        shape.setSize(SHAPE_SIZE, SHAPE_SIZE);
        shape.setX(-SHAPE_SIZE / 2);
        shape.setY(-SHAPE_SIZE);
    }

    /** Makes this the placeholder for the skeleton files of the given path; the first is current. */
    public void load(String path, String[] skeletons) {
        this.path = path;
        skeletonNames = Arrays.asList(skeletons);
        // With no skeleton files the path serves as the name, so the object still counts as
        // loaded.
        skeletonName = skeletons.length > 0 ? skeletons[0] : path;
        // Each skeleton's placeholder has a colour of its own, so that things tell apart.
        shape.setColor(0x404040 | (String.valueOf(skeletonName).hashCode() & 0x7f7f7f));
        // Loading again keeps a single shape child.
        if (shape.getParent() == null) addChild(shape);
    }

    /** The placeholder's texture stands for the atlas: there once the skeleton is loaded. */
    public Object getTexture() { return isLoaded() ? shape : null; }

    public boolean isLoaded() { return skeletonName != null; }
    public String getPath() { return path; }
    public MpPixiRenderer getRenderer() { return renderer; }
    public ThreadDispatcher getThreadController() { return renderer.getThreadController(); }
    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public String getSkeletonName() { return skeletonName; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean value) { playing = value; }
    public float getDefaultMix() { return defaultMix; }
    public void setDefaultMix(float value) { defaultMix = value; }

    /** Switches to another of the loaded skeleton files. */
    public void setSkeleton(String name) {
        // Before load any name is taken.
        if (skeletonNames != null && !skeletonNames.contains(name)) {
            throw new IllegalArgumentException("Skeleton " + name + " is not in " + path);
        }
        skeletonName = name;
    }

    public void copyFrom(SpineObject other) {
        load(other.path, other.skeletonNames.toArray(new String[0]));
        // Takes the other's current skeleton, not just its first file.
        skeletonName = other.skeletonName;
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return setAnimation(track, name, loop, false);
    }

    /** Plays the animation on the track now, or after what is queued there. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        // Queuing uses delay 0, so the animation starts when the last queued one ends.
        return queue ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    /** Advances the animation by dt seconds. */
    public void update(float dt) {
        state.update(dt);
    }

    @Override
    public void tick(long deltaMs) {
        // Milliseconds to seconds. A paused or unloaded object skips its state, but its children,
        // slot skeletons among them, still tick.
        if (playing && isLoaded()) update(deltaMs / 1000f);
        super.tick(deltaMs);
    }

    public String getAttachment(String slot) { return attachments.get(slot); }
    public void setAttachment(String slot, String attachment) { attachments.put(slot, attachment); }

    /** Tints the named attachment's slot with the transform. */
    public void setAttachmentColor(String slot, app.color.ColorTransform ct) {
        setSlotColorTransform(slot, ct.getValues());
    }

    public float[] getSlotColorTransform(String slot) { return slotColorTransforms.get(slot); }

    public void setSlotColorTransform(String slot, float[] ct) {
        slotColorTransforms.put(slot, ct);
    }

    /** The flag says whether the slot's own alpha is kept; the placeholder has no slot alpha. */
    public void setSlotColorTransform(String slot, float[] ct, boolean keepAlpha) {
        // keepAlpha does not change what is stored.
        slotColorTransforms.put(slot, ct);
    }

    /**
     * Binds another skeleton to a slot (following the bone). The physics of the attachment (mass,
     * angle bias, mix) belongs to the runtime; the placeholder keeps the skeleton, its offset and
     * scale, and hides the slot's own attachment when discardSlot is set.
     */
    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angleBias,
                                     float scaleX, float scaleY, float x, float y, float mixDuration,
                                     boolean discardSlot, SpineObject obj) {
        // A slot holds one skeleton, so any earlier one is taken off first and goes back to its
        // former owner.
        removeSkeletonFromSlot(slot);
        skeleton.getBones().add(bone);
        obj.setX(x);
        obj.setY(y);
        // Example: scale 2 and scaleX 0.5 give a scaleX of 1.
        obj.setScaleX(scale * scaleX);
        obj.setScaleY(scale * scaleY);
        // A null attachment hides the slot's own.
        if (discardSlot) attachments.put(slot, null);
        slotSkeletons.put(slot, obj);
        // The former parent is recorded only when it is another container; addChild then takes the
        // object out of it.
        if (obj.getParent() != null && obj.getParent() != this) slotOwners.put(obj, obj.getParent());
        addChild(obj);
    }

    public SpineObject getSlotSkeleton(String slot) { return slotSkeletons.get(slot); }

    public void removeSkeletonFromSlot(String slot) {
        SpineObject obj = slotSkeletons.remove(slot);
        if (obj == null) return;
        removeChild(obj);
        DisplayObjectContainer owner = slotOwners.remove(obj);
        // Goes back only if nothing else has taken the object meanwhile.
        if (owner != null && obj.getParent() == null) owner.addChild(obj);
    }

    /** The placeholder shape's box, in local coordinates. */
    public Rect getBounds(int unused) {
        return new Rect(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
    }

    @Override
    protected Rect getLocalBounds() {
        // Null before load.
        return isLoaded() ? getBounds(0) : null;
    }

    /** The placeholder shape is a child quad, so the sprite batcher draws it with the tree. */
    @Override
    public void render(MpPixiRenderer renderer, float[] projection) {
    }

    public void dispose() {
        // Every track's END fires while the object is still in its parent.
        state.clearTracks();
        if (getParent() != null) getParent().removeChild(this);
    }
}
