package rs.lib.mp.event;

import java.util.HashMap;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A signal whose listeners may also be Kotlin functions of the value: a function added is removed
 * by an equal function (two references to one bound member are equal).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TypedSignal<T> extends Signal {
    private final Map<Function1, EventListener> functions = new HashMap<>();

    public void add(Function1<? super T, Unit> f) {
        EventListener l = value -> f.invoke((T) value);
        // The map keeps the wrapper so that an equal function can remove it.
        functions.put(f, l);
        add(l);
    }

    // A function that was never added is ignored.
    public void remove(Function1<? super T, Unit> f) {
        EventListener l = functions.remove(f);
        if (l != null) remove(l);
    }
}
