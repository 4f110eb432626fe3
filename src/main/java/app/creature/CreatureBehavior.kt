package app.creature

import app.spine.ActorModel
import app.walk.WalkingSpineActor

/**
 * A walking creature script: a WalkingSpineActor whose prepare hook is prepareEntry, under the
 * creature scripts' spellings of the base's members.
 */
abstract class CreatureBehavior(skelCreature: ActorModel) : WalkingSpineActor(Companion, skelCreature) {
    /**
     * Sends the base hook through prepareEntry, so subclasses override prepareEntry rather than
     * onPrepare.
     */
    override fun onPrepare() {
        prepareEntry()
    }

    open fun prepareEntry() {
        // Calls WalkingSpineActor.onPrepare, not the override above, so there is no loop back
        // here.
        super.onPrepare()
    }

    protected fun findTrack(target: Int) = addRouteToNode(target)

    protected fun refreshMovement() = updateDirection()

    companion object
}
