package app.dog

import app.spine.ActorModel

/**
 * The umbrella walk, with no states of its own; everything runs through base commands refilled in one
 * fixed sequence.
 */
class CreatureIdleBehavior(script: AnimalBehavior?, obj: ActorModel) : GrandpaActor(Companion, script, obj, 0) {

    companion object {

    }


    init {
        setTurnMode(1)
    }

    override fun onPrepare() {
        super.onPrepare()
        loadUmbrella();
    }


    override fun onActivate() {
        // start at route point 2, shifted in z and not yet visible
        val position = routeGraph.getNode(2).position
        actor.setWorldX(position.data[0]);
        actor.setWorldZ(position.data[1] + 2)

        spineObject.alpha = 0f
        // Updating at zero time applies the new alpha before the first frame is drawn.
        spineObject.update(0f)
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1002, 0))

        super.onActivate()
    }

    override fun refillCommands() {
        // The whole walk is queued when the queue empties, ending with the way out and the end
        // of the scene.
        commandQueue.add(Pair(1007, 0))
        commandQueue.add(Pair(1008, 0))
        commandQueue.add(Pair(1010, 0))
        commandQueue.add(Pair(1, 9))
        commandQueue.add(Pair(1, 12))
        commandQueue.add(Pair(1, 14))
        commandQueue.add(Pair(1, 15))
        commandQueue.add(Pair(1, 10))
        commandQueue.add(Pair(1, 11))
        commandQueue.add(Pair(1, 13))
        commandQueue.add(Pair(1, 20))
        commandQueue.add(Pair(1, 3))
        commandQueue.add(Pair(1, 2))
        commandQueue.add(Pair(1011, 0))

        addCmd(1013)
        commandQueue.add(Pair(1006, 0))
        commandQueue.add(Pair(5, 0))

    }
}
