/*
 * Drives a creature's entrance: prepareEntry places the actor just beyond one screen edge, picked
 * by side, and queues its first command. Whenever the queue needs refilling, refillCommands
 * appends a randomly picked command sequence and then tries to route to one of the listed action
 * ids. Both paths write into the commandQueue inherited from CreatureBehavior, which prepareEntry
 * clears before running the base entry logic.
 */
package app.creature

import kotlin.random.Random
import rs.lib.mp.pixi.Point
import app.spine.ActorModel
import app.random.WeightedPicker

class CreatureEntrance(skelCreature: ActorModel, private val side: Int) : CreatureBehavior(skelCreature) {
    /**
     * Candidate ids for findTrack, shuffled on every refill so the order of attempts varies.
     */
    private val actionIds = listOf(5, 23, 1, 18, 2, 7, 8, 9, 12, 20)

    private fun queueSequence(random: Random) {
        // Outcome 0 has weight 2 and outcomes 1 to 7 have weight 1 each; no branch below handles
        // 0, so picking it queues no sequence and only the route attempt runs.
        val actionsWeight = WeightedPicker(arrayOf(
            Pair(2f, 0),
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(1f, 3),
            Pair(1f, 4),
            Pair(1f, 5),
            Pair(1f, 6),
            Pair(1f, 7)
        ))
        when (actionsWeight.pick()) {
            1 -> {
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(1004, 0))
                commandQueue.add(Pair(6, 0))
            }
            2 -> {
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(1005, 0))
                // The second element ranges from 4000 to 9999 inclusive, since nextInt(6000)
                // yields 0 to 5999.
                commandQueue.add(Pair(4, random.nextInt(6000) + 4000))
                commandQueue.add(Pair(1006, 0))
                commandQueue.add(Pair(6, 0))
            }
            3 -> {
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(1007, 0))
                commandQueue.add(Pair(6, 0))
            }
            4 -> {
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(1008, 0))
            }
            5 -> {
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(1009, 0))
                commandQueue.add(Pair(6, 0))
            }
            6 -> {
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(1010, 0))
            }
            7 -> {
                commandQueue.add(Pair(7, 0))
                commandQueue.add(Pair(1011, 0))
                commandQueue.add(Pair(6, 0))
            }
        }
        // Try the action ids in random order until one queues a route (the lookup yields 0 when
        // none was queued); with no route to any of them nothing is queued.
        for (id in actionIds.shuffled()) if (findTrack(id) != 0) break
    }

    override fun prepareEntry() {
        commandQueue.clear()
        // Without a container the actor is not positioned, nothing is queued and the base entry is
        // skipped, so the queue stays empty.
        val stage = container ?: return
        when (side) {
            0 -> {
                // Side 0 starts from the right screen edge, the renderer width converted into
                // stage-local x.
                val p = Point(landscapeView.getContext().renderer.getWidth(), 0f)
                val area = routeGraph.getNode(0).getArea()
                actor.worldZ = routeGraph.getNode(24).getArea().getCoords()[1]
                actor.screenX = stage.globalToLocal(p, p).x
                actor.worldX += 100f
                // After moving 100 further right, x is clamped to at least node 0's area x, so the
                // actor never starts left of that node.
                actor.worldX = Math.max(actor.worldX, area.getCoords()[0])
                this.direction = 1
                refreshMovement()
                commandQueue.add(Pair(1, 0))
            }
            1 -> {
                val p = Point(0f, 0f)
                val area = routeGraph.getNode(1).getArea()
                actor.worldZ = routeGraph.getNode(24).getArea().getCoords()[1]
                actor.screenX = stage.globalToLocal(p, p).x
                actor.worldX -= 100f
                // Mirrors side 0: x is clamped to at most node 1's area x.
                actor.worldX = Math.min(actor.worldX, area.getCoords()[0])
                this.direction = 2
                refreshMovement()
                commandQueue.add(Pair(1, 1))
            }
        }
        // With any side other than 0 or 1, nothing is positioned or queued before this call.
        super.prepareEntry()
    }

    override fun refillCommands() {
        val random = this.random
        queueSequence(random)
    }
}
