package rs.lib.mp.spine;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Stands for the Spine runtime's track entry: one animation playing on a track of an animation
 * state, with its track time, loop, time scale, alpha, mix, a delay when queued, and a listener for
 * its events (SpineAnimationState.START ... EVENT). The placeholder animations last one second.
 */
public class SpineTrackEntry {
    final SpineAnimationState state;
    final int trackIndex;
    private final String animationName;
    private boolean loop;
    private float trackTime;
    private float timeScale = 1f;
    private float alpha = 1f;
    private float mixDuration;
    private float mixTime;
    private boolean reverse;
    private float animationStart;
    private float animationEnd;
    float delay;
    SpineTrackEntry next;
    private Object dispatcher;
    private Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener;

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, boolean loop, float duration) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.animationEnd = duration;
    }

    /**
     * True only for an entry made with no state. Such an entry cannot advance, because advance()
     * fires through the state.
     */
    public boolean isNull() { return state == null; }
    public int getTrackIndex() { return trackIndex; }
    public String getAnimationName() { return animationName; }
    public boolean getLoop() { return loop; }
    public void setLoop(boolean value) { loop = value; }
    public float getTrackTime() { return trackTime; }
    public void setTrackTime(float value) { trackTime = value; }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float value) { timeScale = value; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float value) { alpha = value; }
    public float getMixDuration() { return mixDuration; }
    public void setMixDuration(float value) { mixDuration = value; }
    /** Time since the entry started mixing in. */
    public float getMixTime() { return mixTime; }
    public boolean getReverse() { return reverse; }
    public void setReverse(boolean value) { reverse = value; }
    public float getAnimationStart() { return animationStart; }
    public float getAnimationEnd() { return animationEnd; }
    public float getDelay() { return delay; }

    public float getTrackDuration() {
        // With animationStart at 0, this is the duration given at construction, for example 1
        // second.
        return animationEnd - animationStart;
    }

    /** True once the track time reached the animation's end at least once. */
    public boolean isComplete() {
        // This also works for looping entries, because trackTime keeps growing past the end and
        // never wraps.
        return trackTime >= getTrackDuration();
    }

    public float getTrackRemainingTime() {
        float d = getTrackDuration();
        // A zero or negative duration would make the modulo below meaningless, so no time is left.
        if (d <= 0f) return 0f;
        // Looping: the time left in the current pass, for example d=1 and trackTime=2.25 gives
        // 0.75. Not looping: clamped, so a finished entry reports 0.
        return loop ? d - trackTime % d : Math.max(0f, d - trackTime);
    }

    /** The listener hears this entry's events; the dispatcher is the thread it belongs to. */
    public void setListener(Object dispatcher, Function4<? super SpineAnimationState, ? super Integer, ? super SpineTrackEntry, ? super String, Unit> listener) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    /** Advances by dt seconds (already time-scaled by the state); fires COMPLETE on each end reached. */
    void advance(float dt) {
        float before = trackTime;
        trackTime += dt * timeScale;
        // Mix time is not scaled by the entry's own timeScale, unlike trackTime.
        mixTime += dt;
        float d = getTrackDuration();
        if (d <= 0f) {
            // With no length, COMPLETE fires on a step that starts at time 0 or below. A positive
            // step leaves time above 0, so later steps do not fire.
            if (before <= 0f && trackTime >= 0f) state.fire(this, SpineAnimationState.COMPLETE, "");
        } else if (loop) {
            // Fires when the step enters a later pass, for example d=1 and 0.9 to 1.1 goes from
            // pass 0 to pass 1. A step crossing several ends fires only once.
            if ((int) (trackTime / d) > (int) (before / d)) state.fire(this, SpineAnimationState.COMPLETE, "");
        } else if (before < d && trackTime >= d) {
            state.fire(this, SpineAnimationState.COMPLETE, "");
        }
    }

    void fire(int type, String name) {
        // Events are dropped while no listener is set.
        if (listener != null) listener.invoke(state, type, this, name);
    }
}
