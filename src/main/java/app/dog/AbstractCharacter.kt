package app.dog

/**
 * Passes null companion, behaviour and model, and seed 0, to GrandpaActor.
 */
abstract class AbstractCharacter protected constructor() : GrandpaActor(null, null, null, 0u) {

    companion object
}
