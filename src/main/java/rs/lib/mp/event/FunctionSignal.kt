package rs.lib.mp.event

/**
 * A signal's listeners as Kotlin functions: a function added is removed by an equal function (two
 * references to one bound member are equal), which SAM-converted listeners are not.
 */
class FunctionSignal<T>(private val signal: Signal) {
    private val listeners = HashMap<(T) -> Unit, EventListener<Any?>>()

    fun add(f: (T) -> Unit) {
        // Wraps f so the signal can hold it; the map finds the wrapper again on remove.
        @Suppress("UNCHECKED_CAST")
        val l = EventListener<Any?> { f(it as T) }
        listeners[f] = l
        signal.add(l)
    }

    fun remove(f: (T) -> Unit) {
        // A function that was never added is ignored.
        listeners.remove(f)?.let { signal.remove(it) }
    }
}
