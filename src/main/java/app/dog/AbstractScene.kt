package app.dog

/**
 * Passes a null context and model with zero flags to GrandpaActor.
 */
abstract class AbstractScene protected constructor() : GrandpaActor(null, null, null, 0u) {

    companion object
}
