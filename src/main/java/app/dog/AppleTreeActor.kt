/*
 * Plays a sequence of tree mini-scenes (kicking, shaking, juggling apples, looking at the sky),
 * chosen by season, and keeps the scene's tree spine and an extra "tree_add" spine in step with
 * the actor. onActivate fills the command queue with (2000, index) and 2001 entries. setState
 * turns each entry into an actor animation on track 0 plus matching tree animations. onUpdate
 * waits until both animations finish, then returns the tree to idle and keeps the extra spine at
 * the actor's position. refillCommands and the rain handler queue the exit commands, and state
 * codes below 2000 go to GrandpaActor.
 */
package app.dog

import app.spine.ActorModel
import app.color.ColorTransform
import app.debug.DebugFlags
import app.debug.Log
import app.math.Vector2
import rs.lib.mp.spine.SpineObject

class AppleTreeActor(
    behavior: AnimalBehavior,
    obj: ActorModel,
    private val mood: WoodcutterMood,
    i: Int = 0
) : GrandpaActor(Companion, behavior, obj, i) {

    // Set once the scene finishes; the extra tree spine then fades out in update().
    private var fading = false

    /**
     * Actor animations for the mini-scenes; the argument of a (2000, n) command indexes this array
     * after winterIndex has mapped indices 0 and 2 to the winter entries at 5 and 6.
     */
    private val miniSceneAnims = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "mini_scene/shake_apple_tree",
        "mini_scene/shake_apple_tree_mega",
        "mini_scene/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega"
    )

    /**
     * Looked up again on every access from the container's "tree_spn" child, so it only works once
     * the actor has a container; findTreeActor throws IllegalStateException when container is
     * null.
     */
    private val spine: SpineObject
        get() = findTreeActor().getPart().getDisplayObject() as SpineObject

    private fun findTreeActor(): ActorModel {
        val parent = container ?: throw IllegalStateException("Required value was null.".toString())
        return parent.getChildByName("tree_spn") as ActorModel
    }
    /**
     * Extra tree skeleton loaded in onPrepare; it is null before that, and every use goes through
     * safe calls.
     */
    private var treeSpine: ActorModel? = null

    /**
     * Null while treeSpine is unset or while its display object is not a SpineObject.
     */
    private val addSpine: SpineObject?
        get() {
            val display = treeSpine?.getPart()?.getDisplayObject()
            return if (display is SpineObject) display else null
        }
    /**
     * Tree animations, indexed through getAnimIndex or directly: 3 for the 2001 scene and 8 for
     * the looping idle set in onUpdate.
     */
    private val animNames = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle"
    )

    /**
     * Animations for the extra tree spine, indexed by getFallbackIndex; entry 2 is also the
     * animation loaded in onPrepare.
     */
    private val addAnimNames = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega"
    )
    /**
     * Returned as the track scale for every mini-scene animation in getTrackScale.
     */
    private var invScale = 1.0F / defaultSpeed

    /**
     * Only summer allows the plain shake (2000, 1) and the closing juggle in onActivate.
     */
    private val summerSeasons = listOf("summer")

    // Swaps a mini-scene index for its winter variant.
    private fun winterIndex(i: Int): Int {
        // Example: index 2 in winter becomes 6 (shake_winter_tree_mega) and index 0 in winter
        // becomes 5 (kick_the_winter_tree); every other index, and every other season, passes
        // through unchanged.
        var index = i
        if (index != 0) {
            if (index == 2 && landscapeView.context.day.getSeasonId() == "winter") {
                index = 6
            }
        } else if (landscapeView.context.day.getSeasonId() == "winter") {
            index = 5
        }
        return index
    }

    // Index into addAnimNames for the extra tree spine, or -1 when it is not shown.
    private fun getFallbackIndex(i: Int): Int {
        // Outcomes: index 0 or 1 in winter gives 0 (kick_winter_tree); index 2 or 3 gives 1 in
        // autumn and 2 in winter; every other case, including any index from 4 up, gives -1.
        var result = 0
        if (i == 0) {
            if (landscapeView.context.day.getSeasonId() == "winter") {
                return result
            }
        } else if (i == 1) {
            if (landscapeView.context.day.getSeasonId() == "winter") {
                return result
            }
        } else {
            if (2 <= i && i < 4) {
                result = 1
            }
            if (result != 0) {
                val seasonId = landscapeView.context.day.getSeasonId()
                if (seasonId == "autumn") {
                    return 1
                }
                if (seasonId == "winter") {
                    return 2
                }
            }
        }
        return -1
    }

    // Picks the seasonal tree animation for a mini-scene index.
    private fun getAnimIndex(i: Int): Int {
        // Example: 0 becomes 4 in autumn or 6 in winter, and 2 or 3 become 5 or 7; index 1, and
        // seasons other than autumn and winter, keep the index, so 2 in summer plays
        // shake_apple_tree_mega.
        var index = i
        if (index == 0) {
            val seasonId = landscapeView.context.day.getSeasonId()
            if (seasonId == "autumn") {
                index = 4
            } else if (seasonId == "winter") {
                index = 6
            }
        } else if (2 <= index && index < 4) {
            val seasonId = landscapeView.context.day.getSeasonId()
            if (seasonId == "autumn") {
                index = 5
            } else if (seasonId == "winter") {
                index = 7
            }
        }
        return index
    }

    private fun resetTree() {
        // Does nothing once the actor is in state 1006 or 5, the last two steps queued below, so a
        // repeated rain event does not restart the exit.
        if (listOf(1006, 5).contains(state)) {
            return
        }
        // Clearing first drops any mini-scenes still queued, so the exit commands run next.
        commandQueue.clear()
        addCommand(1010)
        addCmd(14, 2)
        addCommand(1011)
        addCommand(1013)
        addCommand(1006)
        addCommand(5)
    }

    init {
        setTurnMode(1)
        // Rain interrupts the scene through resetTree.
        rainEvent.add { resetTree() }
    }

    override fun onPrepare() {
        super.onPrepare()
        loadUmbrella()
        // The extra spine starts on shake_winter_tree_mega at scale 1; setState later sets its
        // visibility, scale and animation.
        treeSpine = loadSkeleton("tree_add", addAnimNames[2], 1.0F)
    }

    override fun getRotationAnimation(walkAnim: String, turning: Boolean): String? {
        // Mini-scene animations use rotation/rotation only while turning and no rotation animation
        // otherwise.
        return if (miniSceneAnims.contains(walkAnim)) {
            if (turning) "rotation/rotation" else null
        } else {
            super.getRotationAnimation(walkAnim, turning)
        }
    }

    override fun getTrackScale(i: Int, name: String): Float {
        if (miniSceneAnims.contains(name)) {
            return invScale
        }
        return super.getTrackScale(i, name)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + describeState(state) + ", " + arg + ")")
        }
        // Codes below 2000 belong to GrandpaActor. 2000 and 2001 are handled here, and any higher
        // code is stored without starting an animation.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        setStateRaw(state)
        setStateArg(arg)
        var treeAnim = 3
        if (state != 2000) {
            if (state == 2001) {
                // Clears components 0 and 2 of velocity using a zero vector's x and y.
                val holder = velocity
                val vector = Vector2(0.0F)
                val x = vector.data[0]
                holder.data[0] = x
                val y = vector.data[1]
                holder.data[2] = y
                // 2001 plays the mega shake, or its winter variant in winter, while the tree plays
                // shake_apple_tree_mega2, or the autumn or winter mega shake.
                val index = winterIndex(2)
                playTrackAnimation(0, miniSceneAnims[index], false)
                val seasonId = landscapeView.context.day.getSeasonId()
                if (seasonId == "autumn") {
                    treeAnim = 5
                } else if (seasonId == "winter") {
                    treeAnim = 7
                }
                spine.setAnimation(0, animNames[treeAnim], false, false)
                // The fallback for index 2 is 1 in autumn and 2 in winter, so the extra spine
                // appears only in those seasons.
                val fallback = getFallbackIndex(2)
                if (fallback >= 0) {
                    treeSpine?.setVisible(true)
                    treeSpine?.setScale(actor.getScale())
                    addSpine?.setAnimation(0, addAnimNames[fallback], false, false)
                }
            }
        } else {
            val holder = velocity
            val vector = Vector2(0.0F)
            val x = vector.data[0]
            holder.data[0] = x
            val y = vector.data[1]
            holder.data[2] = y
            // The argument is the mini-scene index; for example, (2000, 0) in winter plays
            // kick_the_winter_tree and, below, the tree and the extra spine both play
            // kick_winter_tree.
            val index = winterIndex(stateArg)
            playTrackAnimation(0, miniSceneAnims[index], false)
            // Only indices 0 to 2 move the tree; juggling (3) and looking at the sky (4) animate
            // only the actor.
            if (stateArg < 3) {
                val animIndex = getAnimIndex(stateArg)
                spine.setAnimation(0, animNames[animIndex], false, false)
                val fallback = getFallbackIndex(stateArg)
                if (fallback >= 0) {
                    treeSpine?.setVisible(true)
                    treeSpine?.setScale(actor.getScale())
                    addSpine?.setAnimation(0, addAnimNames[fallback], false, false)
                }
            }
        }
    }

    override fun hideActor() {
        super.hideActor()
        addSpine?.setVisible(false)
    }

    override fun onActivate() {
        var i = 0
        addCommand(1001)
        addCommand(1002)
        // Odd variants start at route node 8 and open with a look at the sky; even variants queue
        // 1007, then 1009 only when the mood reports time for firewood, then (14, 8).
        if ((getVariant() and 1) != 0) {
            val point = routeGraph.getNode(8).getPosition()
            actor.setWorldX(point.data[0])
            actor.setWorldZ(point.data[1])
            addCmd(2000, 4)
        } else {
            addCommand(1007)
            if (mood.isTimeForFirewood()) {
                addCommand(1009)
            }
            addCmd(14, 8)
        }
        // The loop runs kickCount + 1 times, so kickCount 2 queues three kicks, each followed by a
        // look at the sky whenever random.nextBoolean() is true.
        val kickCount = random.nextInt(1, 3)
        if (kickCount >= 0) {
            var j = 0
            while (true) {
                addCmd(2000, 0)
                if (random.nextBoolean()) {
                    addCmd(2000, 4)
                }
                if (j == kickCount) {
                    break
                }
                j++
            }
        }
        // Winter hides both apple slots, queues shakeCount + 1 plain shakes and ends with index 2,
        // which winterIndex turns into shake_winter_tree_mega.
        if (landscapeView.context.day.getSeasonId() == "winter") {
            spine.setSlotColorTransform("apple_1", ColorTransform.withAlpha(0.0F))
            spine.setSlotColorTransform("apple_2", ColorTransform.withAlpha(0.0F))
            val shakeCount = random.nextInt(1, 3)
            if (shakeCount >= 0) {
                while (true) {
                    addCmd(2000, 1)
                    if (i == shakeCount) {
                        break
                    }
                    i++
                }
            }
            addCmd(2000, 2)
        } else if (listOf("spring", "naked").contains(landscapeView.context.day.getSeasonId())) {
            spine.setSlotColorTransform("apple_1", ColorTransform.withAlpha(0.0F))
            spine.setSlotColorTransform("apple_2", ColorTransform.withAlpha(0.0F))
        } else {
            // rounds + 1 random picks follow: choice 0 queues (2000, 1), 1 queues the mega shake
            // (2000, 2) and 2 queues the 2001 scene.
            val rounds = random.nextInt(3, 6)
            if (rounds >= 0) {
                var j = 0
                while (true) {
                    var choice = random.nextInt(3)
                    // Outside summer, choice 0 becomes 1, so the plain shake is only queued in
                    // summer.
                    if (choice == 0 && !summerSeasons.contains(landscapeView.context.day.getSeasonId())) {
                        choice = 1
                    }
                    if (choice != 0) {
                        if (choice != 1) {
                            if (choice == 2) {
                                addCommand(2001)
                            }
                        } else {
                            addCmd(2000, 2)
                        }
                    } else {
                        addCmd(2000, 1)
                    }
                    if (j == rounds) {
                        break
                    }
                    j++
                }
            }
            // Summer closes with juggling apples.
            if (summerSeasons.contains(landscapeView.context.day.getSeasonId())) {
                addCmd(2000, 3)
            }
        }
        super.onActivate()
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val dt = deltaMs / 1000.0F
        val state = this.state
        // In states 2000 and 2001, the block passed to moveUntil returns false while the actor's
        // track 0 entry or the tree's current track 0 entry is still incomplete; once both are
        // complete or absent, it loops the tree's idle and returns true.
        if (2000 <= state && state < 2002) {
            moveUntil(dt) {
                val entry = trackEntries[0]
                val current = spine.getState().getCurrent(0)
                if (entry != null && !entry.isComplete() || current != null && !current.isComplete()) {
                    return@moveUntil false
                }
                spine.setAnimation(0, animNames[8], true, false)
                true
            }
            // The extra spine follows the actor's world position, with Z one unit lower.
            treeSpine?.setWorldX(actor.getWorldX())
            treeSpine?.setWorldY(actor.getWorldY())
            treeSpine?.setWorldZ(actor.getWorldZ() - 1.0F)
        }
        val spineObject = addSpine
        if (fading && spineObject != null) {
            // Alpha drops by dt / 12 on each update, so from full opacity it reaches zero after 12
            // seconds of updates.
            spineObject.setAlpha(spineObject.getAlpha() - dt / 12.0F)
        }
    }

    override fun refillCommands() {
        // Starts the extra spine's fade, then queues resetTree's exit commands without 1010 and
        // 1011.
        fading = true
        addCmd(14, 2)
        addCommand(1013)
        addCommand(1006)
        addCommand(5)
    }

    override fun describeState(i: Int): String {
        // Only 2000 is named here; 2001 falls through to the superclass.
        return if (i == 2000) "ACTION" else super.describeState(i)
    }

    companion object
}
