/*
 * A callback that receives each value a signal dispatches.
 */
package rs.lib.mp.event;

public interface EventListener<T> {
    void onEvent(T value);
}
