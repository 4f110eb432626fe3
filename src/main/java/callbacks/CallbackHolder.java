package callbacks;

import kotlin.jvm.functions.Function1;

/**
 * Holds one callback until it is cleared.
 */
public class CallbackHolder {
    /**
     * This is a raw Function1, so argument and result types are unchecked; clear() drops this
     * holder's reference.
     */
    public Function1 callback;

    public void clear() {
        callback = null;
    }
}
