package rs.lib.mp.event

/** A listener that runs block with each dispatched value. */
fun <T> createListener(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
