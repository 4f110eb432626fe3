package app.dog

import app.spine.ActorModel

/**
 * Passes its companion as id, no behaviour and variant 0, with the given model, to GrandpaActor.
 */
abstract class AbstractCharacter protected constructor(skeletonCreature: ActorModel) : GrandpaActor(Companion, null, skeletonCreature, 0) {

    companion object
}
