package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Stands for the Spine runtime's animation state: tracks of entries whose track time advances with
 * the frame clock, queued entries with delays, loop, mix, time scale, and events to each entry's
 * listener and to the state's listeners. The placeholder skeleton has every animation asked for,
 * one second long. A state with no skeleton is the null state.
 */
public class SpineAnimationState {
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int DISPOSE = 4;
    public static final int EVENT = 5;
    public static final String EMPTY = "<empty>";
    /**
     * In seconds.
     */
    static final float DURATION = 1f;

    private final SpineObject owner;
    /**
     * Sorted, so tracks update in ascending order.
     */
    private final TreeMap<Integer, SpineTrackEntry> tracks = new TreeMap<>();
    private final List<Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit>> listeners = new ArrayList<>();
    private float timeScale = 1f;

    SpineAnimationState(SpineObject owner) {
        this.owner = owner;
    }

    public boolean isNull() { return owner == null; }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float value) { timeScale = value; }

    public void addListener(Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener) {
        listeners.add(listener);
    }

    public void removeListener(Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener) {
        listeners.remove(listener);
    }

    public SpineTrackEntry getCurrent(int track) {
        return tracks.get(track);
    }

    public boolean hasAnimation(String name) {
        // The name is not looked at: a loaded placeholder has every animation, and the null state
        // has none.
        return owner != null && owner.isLoaded();
    }

    /** Plays the animation now on the track, mixing from the current one, and drops the queue. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        // The empty animation lasts 0 seconds.
        SpineTrackEntry entry = new SpineTrackEntry(this, track, name, loop, EMPTY.equals(name) ? 0f : DURATION);
        entry.setMixDuration(owner == null ? 0f : owner.getDefaultMix());
        // The replaced entry, with anything queued after it, is dropped. It gets INTERRUPT, then
        // END, before the new entry's START.
        SpineTrackEntry current = tracks.put(track, entry);
        if (current != null) {
            fire(current, INTERRUPT, "");
            fire(current, END, "");
        }
        fire(entry, START, "");
        return entry;
    }

    /**
     * Queues the animation after the track's last entry. A delay of zero or less counts from the
     * end of that entry's animation.
     */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        SpineTrackEntry last = tracks.get(track);
        if (last == null) {
            SpineTrackEntry entry = setAnimation(track, name, loop);
            // With nothing on the track the animation starts now. A negative delay becomes 0.
            entry.delay = Math.max(0f, delay);
            return entry;
        }
        while (last.next != null) last = last.next;
        SpineTrackEntry entry = new SpineTrackEntry(this, track, name, loop, EMPTY.equals(name) ? 0f : DURATION);
        entry.setMixDuration(owner == null ? 0f : owner.getDefaultMix());
        // Example with a 1 s last entry: delay -0.25 starts 0.75 s into it, and delay 0 starts at
        // its end. A positive delay is counted in the last entry's track time.
        entry.delay = delay <= 0f ? Math.max(0f, last.getTrackDuration() + delay) : delay;
        last.next = entry;
        return entry;
    }

    public SpineTrackEntry setEmptyAnimation(int track, float mixDuration) {
        SpineTrackEntry entry = setAnimation(track, EMPTY, false);
        entry.setMixDuration(mixDuration);
        return entry;
    }

    public void setEmptyAnimations(float mixDuration) {
        // Goes over a copy of the keys, since the listeners fired may change the tracks.
        for (Integer track : new ArrayList<>(tracks.keySet())) setEmptyAnimation(track, mixDuration);
    }

    public void clearTrack(int track) {
        SpineTrackEntry current = tracks.remove(track);
        if (current != null) fire(current, END, "");
    }

    public void clearTracks() {
        // A copy, because clearTrack removes keys.
        for (Integer track : new ArrayList<>(tracks.keySet())) clearTrack(track);
    }

    /** Advances every track by dt seconds; a queued entry takes over once its delay has passed. */
    public void update(float dt) {
        // A copy, since listeners may change tracks. Tracks cleared meanwhile are skipped below.
        for (Integer track : new ArrayList<>(tracks.keySet())) {
            SpineTrackEntry entry = tracks.get(track);
            if (entry == null) continue;
            // The time scale applies to delays as well.
            float step = dt * timeScale;
            if (entry.delay > 0f) {
                entry.delay -= step;
                if (entry.delay > 0f) continue;
                // The time left over starts the entry. Example: delay 0.1 and step 0.25 leave
                // delay -0.15, so the entry advances 0.15.
                step = -entry.delay;
                entry.delay = 0f;
            }
            entry.advance(step);
            SpineTrackEntry next = entry.next;
            // Checks that a listener did not replace the entry while it advanced. Example:
            // next.delay 1 at track time 1.2 starts next at 0.2.
            if (next != null && tracks.get(track) == entry && entry.getTrackTime() >= next.delay) {
                float over = entry.getTrackTime() - next.delay;
                next.delay = 0f;
                next.setTrackTime(over);
                // The queue goes on through next.next. The old entry's END fires before the new
                // one's START.
                tracks.put(track, next);
                fire(entry, END, "");
                fire(next, START, "");
            }
        }
    }

    void fire(SpineTrackEntry entry, int type, String name) {
        // The entry's own listener comes first. The state's listeners run from a copy, so they may
        // add or remove listeners.
        entry.fire(type, name);
        for (Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> l : new ArrayList<>(listeners)) {
            l.invoke(this, type, entry, name);
        }
    }
}
