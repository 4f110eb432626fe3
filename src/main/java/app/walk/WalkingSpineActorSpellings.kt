package app.walk

/** The state under the spelling of walkers that keep no `state2` of their own. */
val WalkingSpineActor.state2: Int
    get() = state

/**
 * Reads the plain state; writes go through setStateRaw.
 */
var WalkingSpineActor.stateRaw: Int
    get() = state
    set(value) = setStateRaw(value)
