package app.spine;

import actor.ActorPart;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscape.SpineStateHost;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rect;
import rs.lib.mp.pixi.RsMotionEvent;

/**
 * A scene actor in world coordinates, built from its view and its visual part: load() loads the
 * part, shows it and reports ready; a tap on it dispatches onTap; it runs one script at a time.
 */
public class ActorModel extends Actor2d {
    /** Listeners that hear the actor become ready, once each. */
    public static final class ReadySignal {
        /**
         * This is a one-shot list: dispatch empties it.
         */
        private final List<Function1<? super ActorModel, Unit>> listeners = new ArrayList<>();

        public void add(Function1<? super ActorModel, Unit> listener) { listeners.add(listener); }

        void dispatch(ActorModel actor) {
            // The list is copied and cleared before the calls. A listener added during a dispatch
            // waits for the next dispatch.
            List<Function1<? super ActorModel, Unit>> copy = new ArrayList<>(listeners);
            listeners.clear();
            for (Function1<? super ActorModel, Unit> l : copy) l.invoke(actor);
        }
    }

    private final SpineStateHost landscapeView;
    private final ActorPart part;
    private final ReadySignal readySignal = new ReadySignal();
    public final Signal onTap = new Signal();
    private boolean zOrderUpdateEnabled;
    private boolean ready;
    private boolean loadStarted;
    private boolean disposed;
    public float vx;

    public ActorModel(SpineStateHost landscapeView, ActorPart part) {
        this.landscapeView = landscapeView;
        this.part = part;
        // The projector is taken from the host once, at construction.
        setProjector(landscapeView.getProjector());
        setInteractive(true);
        // Only taps reach onTap; other motion events are ignored.
        onMotion.add((EventListener<Object>) value -> {
            RsMotionEvent e = (RsMotionEvent) value;
            if (e.isTap()) onTap.dispatch(e);
        });
    }

    public SpineStateHost getLandscapeView() { return landscapeView; }
    public ActorPart getPart() { return part; }
    public ActorPart getBody() { return part; }
    public DisplayObject getContent() { return part.getDisplayObject(); }
    public boolean isZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
    public boolean getZOrderUpdateEnabled() { return zOrderUpdateEnabled; }
    public void setZOrderUpdateEnabled(boolean value) { zOrderUpdateEnabled = value; }
    public boolean isReady() { return ready; }
    public boolean isDisposed() { return disposed; }

    /** The actor's depth (world z), the distance its light is computed at. */
    public float getDistanceMeters() { return getWorldZ(); }

    /** Places the actor at a screen x of its container at its depth. */
    public void setScreenX(float value) {
        // The conversion uses the current world z, so set the depth before the screen x.
        setWorldX(landscapeView.getProjector().screenXToWorldX(value, getWorldZ()));
    }

    public float getScreenX() {
        return getX();
    }

    public float getScreenY() {
        return getY();
    }

    /** Loads the part, then shows it, measures its hit area and reports ready. */
    public void load() {
        // Only the first call loads; later calls do nothing.
        if (loadStarted) return;
        loadStarted = true;
        part.ensureLoaded(loaded -> {
            // An actor disposed while loading never becomes ready, and its ready listeners never
            // run.
            if (disposed) return Unit.INSTANCE;
            DisplayObject content = part.getDisplayObject();
            // This keeps the content from being added twice.
            if (content.getParent() != this) addChild(content);
            // A hit rect set before loading is kept.
            if (getHitRect() == null) {
                Rect bounds = part.computeBounds();
                setHitRect(bounds);
            }
            // The projection is updated before ready is set and the listeners run.
            updateProjection();
            ready = true;
            readySignal.dispatch(this);
            return Unit.INSTANCE;
        });
    }

    /** The script is the actor's at once; it starts when the actor is ready (its art loaded). */
    @Override
    public void runScript(rs.lib.mp.gl.actor.ActorScript value) {
        if (ready) {
            super.runScript(value);
            return;
        }
        // The script is stored now but not started.
        setScript(value);
        readySignal.add(a -> {
            // The script starts only if it is still the actor's and not already running. A later
            // runScript makes this listener do nothing.
            if (getScript() == value && !value.isRunning()) value.start();
            return Unit.INSTANCE;
        });
    }

    public ReadySignal onReady() { return readySignal; }

    public void whenLoaded(Function1<? super ActorModel, Unit> block) { whenReady(block); }

    /** Runs the block now when ready, else when the actor becomes ready. */
    public void whenReady(Function1<? super ActorModel, Unit> block) {
        // When the actor is ready, the block runs synchronously, on the caller's thread.
        if (ready) block.invoke(this);
        else readySignal.add(block);
    }

    public void post(Runnable r) {
        landscapeView.getThreadController().post(() -> {
            // Disposal is checked when the runnable runs, not when it is posted.
            if (!disposed) r.run();
        });
    }

    public void runLater(Runnable r) {
        post(r);
    }

    /** Z-ordered actors are kept sorted by depth: the farther drawn first. */
    @Override
    public void tick(long deltaMs) {
        // An actor on the stage is built (its part loaded) on its first frame, if no one did.
        if (!loadStarted) load();
        super.tick(deltaMs);
        // Sorting happens only when it is enabled and the actor has a parent.
        if (zOrderUpdateEnabled && getParent() != null) sortSiblings();
    }

    /**
     * Only this actor moves, one neighbour at a time. Any child that is not an ActorModel stops
     * it, and equal depths stay where they are.
     */
    private void sortSiblings() {
        List<DisplayObject> children = getParent().getChildren();
        int i = children.indexOf(this);
        if (i < 0) return;
        // Example: for siblings at z 5 and 8, where this actor is the 8 at index 1, the 5 is
        // nearer, so the two swap and this actor is drawn first.
        while (i > 0 && children.get(i - 1) instanceof ActorModel && ((ActorModel) children.get(i - 1)).getWorldZ() < getWorldZ()) {
            children.set(i, children.get(i - 1));
            children.set(--i, this);
        }
        while (i < children.size() - 1 && children.get(i + 1) instanceof ActorModel && ((ActorModel) children.get(i + 1)).getWorldZ() > getWorldZ()) {
            children.set(i, children.get(i + 1));
            children.set(++i, this);
        }
    }

    public void dispose() {
        // The flag is set first so that pending loads and posted runnables skip.
        disposed = true;
        // The script is cancelled before the actor leaves its parent.
        if (getScript() != null) getScript().cancel();
        if (getParent() != null) getParent().removeChild(this);
    }
}
