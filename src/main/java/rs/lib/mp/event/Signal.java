package rs.lib.mp.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each dispatched value to its listeners, in the order they were added.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Signal {
    // Kept in the order added. Duplicates are allowed, and each copy hears every dispatch.
    private final List<EventListener> listeners = new ArrayList<>();

    public void add(EventListener listener) {
        listeners.add(listener);
    }

    public void addListener(EventListener listener) {
        add(listener);
    }

    /** Adds a listener that hears only the next dispatch. */
    public void once(EventListener listener) {
        // Removes itself before running the listener, so a dispatch from inside it does not reach
        // it again.
        add(new EventListener() {
            @Override
            public void onEvent(Object value) {
                remove(this);
                listener.onEvent(value);
            }
        });
    }

    public void remove(EventListener listener) {
        // Removes only the first match. A listener given to once() is removed only through its
        // wrapper, not by passing it here.
        listeners.remove(listener);
    }

    public void removeListener(EventListener listener) {
        remove(listener);
    }

    public void removeAll() {
        listeners.clear();
    }

    public void dispatch() {
        dispatch(null);
    }

    // Listeners added during a dispatch first hear the next one; listeners removed during it still
    // hear this one.
    public void dispatch(Object value) {
        // A listener may remove itself or add others while it runs.
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(value);
        }
    }
}
