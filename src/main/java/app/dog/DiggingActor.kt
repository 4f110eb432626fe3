/*
 * An actor that digs its way along a line, holding a shovel and moving in short pulses, and may
 * sink a deep hole that ends with a climb-out, an oil jet, a chest or a thrown shovel. onActivate
 * picks spawn node 36 or 20 and queues the first commands, and refillCommands queues each later
 * sequence. Command codes from 2000 up match the states that setState2 handles here; lower codes
 * go to the superclass. setState2 starts an animation, and onUpdate then moves the actor or waits
 * for the animation each frame. targetPoint, lastPoint, escaping and elapsedTime tie these steps
 * together.
 */
package app.dog

import app.spine.ActorModel
import app.math.Vector2
import rs.lib.mp.spine.SpineObject
import app.debug.DebugFlags
import app.debug.Log
import app.util.NumberUtil
import kotlin.math.abs
import kotlin.math.sqrt

class DiggingActor(script: AnimalBehavior?, obj: ActorModel, private val mood: WoodcutterMood, variant: Int = 0) :
    GrandpaActor(Companion, script, obj, variant) {
    companion object {}
    /**
     * Set only by the rain listener; onUpdate and refillCommands both read it to cut digging short
     * and leave.
     */
    private var escaping: kotlin.Boolean = false
    /**
     * Set when the deep-hole animation finishes and never cleared; from then on onUpdate lowers
     * the effect's alpha by dt/9 per frame, so a fully opaque effect is gone after about 9
     * seconds.
     */
    private var fadingOut: kotlin.Boolean = false

    /**
     * Node id 36 or 20 chosen in onActivate; the exit sequences pass it again as the argument of
     * command 1.
     */
    private var spawnType = 0
    private var effectView: ActorModel? = null
    private var shovelShownFirst = false
    private var shovelShownSecond = false
    private var chestShown = false

    /**
     * Order matters: setState2 indexes this list by state_ - 2000 (2000 gives dig, 2002 gives
     * dig_treasure) and by stateArg for 2004 (1, 3, 5 and 16 are used).
     */
    private val animNames = arrayOf(
        "diging/dig",//0
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",//8
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",//12
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    /**
     * Played on effectView: index 0 starts the hole in state 2006, and index 2 is the skeleton's
     * first animation and the oil jet.
     */
    private val extraAnims = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Fixed at construction to 0 or 1; it selects the refillCommands branch for this actor's whole
     * life.
     */
    private val startRoll = random.nextInt(2)
    /**
     * Holds the spawn point during onActivate, then is reset when state 2000 starts so onUpdate
     * can measure dug distance along x.
     */
    private var targetPoint = Vector2(0F, 0F)
    /**
     * Saved by state 2005; refillCommands compares the current x against it to detect drifting
     * more than 125 units.
     */
    private var lastPoint = Vector2(0F, 0F)

    init {
        // The rain listener can fire at any time; it only flags the escape and queues command 9,
        // leaving the exit route to refillCommands.
        setMode(1)
        setItemsEnabled(true)
        rainEvent.addListener {
            escaping = true
            addCommand(9, 0)
        }
    }

    /**
     * Queued by onActivate on about one activation in five; spawn 20 passes 3 to command 14 and
     * any other spawn passes 34.
     */
    private fun playIntro(spawn: Int) {
        addCommand(1007)
        if (mood.isTimeForFirewood()) addCommand(1009)
        if (spawn == 20) addCommand(14, 3)
        else addCommand(14, 34)
        addCommand(7)
        addCommand(2004, 16)
        addCommand(14, 2)
        addCommand(1013)
        addCommand(1006, 0)
        addCommand(4, 1000)
    }

    /**
     * Maps mood 0..1 onto 0.7..1.0 before dividing by defaultSpeed; mood 0.5 gives 0.85 /
     * defaultSpeed.
     */
    private fun getSpeedScale(): Float = ((0.3F * mood.getMoodScale()).toFloat() + 0.7F) / defaultSpeed

    /**
     * Null when the effect skeleton is not loaded or is not a SpineObject, so every caller uses
     * safe calls.
     */
    private fun findSpineObject(): SpineObject? = effectView?.getPart()?.displayObject as? SpineObject

    /**
     * The early return keeps repeated calls from attaching a second shovel; the offset (-65, 55) /
     * -130 works out to (0.5, about -0.423).
     */
    private fun setShovelShownFirst(shown: kotlin.Boolean) {
        if (shown == shovelShownFirst) return
        shovelShownFirst = shown
        if (shown) {
            attachItemToHand(
                1,
                0,
                "shovel",
                0F,
                1F,
                Vector2(-65F, 55F) / -130F,
                Vector2(0F),
                0F,
                130F
            )
        } else removeItem("shovel")
    }

    private fun setShovelShownSecond(shown: kotlin.Boolean) {
        if (shown == shovelShownSecond) return
        shovelShownSecond = shown
        if (shown) {
            attachItemToHand(
                0,
                0,
                "shovel",
                0F,
                1F,
                Vector2(-65F, 55F) / -130F,
                Vector2(0F),
                0F,
                130F
            )
        } else removeItem("shovel")
    }

    /**
     * Same guard as the shovel setters, so playAndWait callbacks can call it on every finish.
     */
    private fun setChestShown(shown: kotlin.Boolean) {
        if (shown == chestShown) return
        chestShown = shown
        if (shown) attachItemToHand(0, 2, "chest", 0F, 1F, Vector2(0F, 10F)) else removeItem("chest")
    }

    /**
     * The effect skeleton starts at the actor's scale and is kept in effectView for state 2006 and
     * the fade in onUpdate.
     */
    override fun onPrepare() {
        super.onPrepare()
        loadSkeleton("chest", "animation", 1F)
        loadSkeleton("shovel", "animation", 1F)
        effectView = loadSkeleton("diging_add", extraAnims[2], actor.getScale())
    }

    /**
     * For dig and dig_sweat a reverse turn uses diging/rotation; other digging animations use
     * rotation/rotation; forward turns return null for every name in animNames.
     */
    override fun getRotationAnimation(walkAnim: String, reverse: kotlin.Boolean): String? = when {
        walkAnim == animNames[0] || walkAnim == animNames[5] -> if (reverse) animNames[4] else null
        else -> if (animNames.contains(walkAnim)) (if (reverse) "rotation/rotation" else null) else super.getRotationAnimation(
            walkAnim,
            reverse
        )
    }

    /**
     * dig_hole and throw_out_oil run at the fixed rate 1 / defaultSpeed; the other digging
     * animations follow mood through getSpeedScale.
     */
    override fun getTrackScale(track: Int, name: String) = when {
        name == animNames[6] || name == animNames[7] -> 1 / defaultSpeed
        animNames.contains(name) -> getSpeedScale()
        else -> super.getTrackScale(track, name)
    }

    /**
     * Motion comes in pulses: only in the 0.674 to 0.815 part of each dig cycle is the speed 0.5 *
     * walkSpeed, otherwise 0; with duration 2 and track time 3.4 the fraction is 1.7 % 1 = 0.7,
     * inside the window.
     */
    override fun getAnimationSpeed(): Float {
        val track = spineObject.getState().getCurrent(0)
        if (track == null) return 0F
        val curAnim = track.getAnimationName() ?: return 0F
        val fraction = track.getTrackTime() / track.getTrackDuration() % 1F
        return if (curAnim == animNames[0]) {
            if (fraction in 0.67391306F..0.8152174F) 0.5F * walkSpeed else 0F
        }
        else super.getAnimationSpeed()
    }

    /**
     * Codes below 2000 go wholly to the superclass; for the others state and stateArg are stored
     * first because onUpdate and the track listeners read them later.
     */
    override fun setState2(state_: Int, arg: Int) {
        if (DebugFlags.enabled && debugEnabled) {
            Log.debug("===${actor.name}.setState(${describeState(state_)}, $arg)")
        }
        if (state_ < 2000) {
            super.setState2(state_, arg)
            return
        }
        state = state_
        stateArg = arg
        when (state_) {
            2000 -> {
                // Resetting the start here makes stateArg the distance dug from this point, not
                // from the spawn.
                targetPoint = currentPosition
                playTrackAnimation(0, animNames[state_ - 2000], true)
            }
            2002 -> playTrackAnimation(0, animNames[state_ - 2000], false)
            2004 -> playTrackAnimation(0, animNames[stateArg], false)
            // Records the line start and switches straight to state 3, so this state takes no
            // frames of its own.
            2005 -> {
                lastPoint = currentPosition
                setState2(3)
            }
            // Zero mix makes the effect jump straight to its hole animation; when the listener
            // receives event type 3, stateArg 0..3 picks the outcome: 0 climbs out, 1 throws out
            // oil, then scratch_head and the oil jet, 2 throws out treasure and climbs out with
            // it, 3 throws out the shovel and climbs out with it.
            2006 -> {
                val entry = playTrackAnimation(0, animNames[6], false)
                effectView?.setDirection(actor.getDirection())
                findSpineObject()?.setDefaultMix(0F)
                findSpineObject()?.setAnimation(0, extraAnims[0], false)
                when (stateArg) {
                    0 -> entry?.setListener(landscapeView.threadController) { _, type, _, _ ->
                        if (type == 3) {
                            playTrackAnimation(0, animNames[10], false)
                            setShovelShownSecond(false)
                        }
                    }
                    1 -> {
                        entry?.setListener(landscapeView.threadController) { _, type, _, _ ->
                            if (type == 3) {
                                playTrackAnimation(0, animNames[7], false)
                                playTrackAnimation(0, animNames[15], false, true)
                                findSpineObject()?.setAnimation(
                                    0,
                                    extraAnims[2],
                                    false
                                )
                                setShovelShownSecond(false)
                            }
                        }
                    }
                    2 -> {
                        entry?.setListener(landscapeView.threadController) { _, type, _, _ ->
                            if (type == 3) {
                                playTrackAnimation(0, animNames[9], false)
                                playTrackAnimation(0, animNames[12], false, true)
                                playTrackAnimation(0, animNames[14], false, true)
                                setShovelShownSecond(false)
                            }
                        }
                    }
                    3 -> entry?.setListener(landscapeView.threadController) { _, type, _, _ ->
                        if (type == 3) {
                            playTrackAnimation(0, animNames[8], false)
                            playTrackAnimation(0, animNames[11], false, true)
                            playTrackAnimation(0, animNames[13], false, true)
                        }
                    }
                }
            }
            2007 -> {//stateArg 1 shows the shovel, anything else hides it
                setShovelShownSecond(stateArg == 1)
                setState2(3)
            }
        }
    }

    /**
     * hole_shovel cuts to its next animation without a blend, as do dig_start2, dig_finish2,
     * throw_out_shovel and throw_out_treasure when entered.
     */
    override fun getMixDuration(cur: String, next: String): Float = when {
        cur == animNames[13] -> 0F
        next in listOf(animNames[1], animNames[3], animNames[8], animNames[9]) -> 0F
        else -> super.getMixDuration(cur, next)
    }

    /**
     * Items and the effect are released before the superclass hides the actor.
     */
    override fun hideActor() {
        effectView?.dispose()
        removeItem("chest")
        removeItem("shovel")
        super.hideActor()
    }

    /**
     * For spawn 20 the entrance offset is 0.99 times the step from node 3 to node 20, added beyond
     * node 20: node 3 at (0,0) and node 20 at (100,0) give offset (99,0) and target (199,0), and
     * commands 12 and 13 get 99 and 0.
     */
    override fun onActivate() {
        var entrancePos = Vector2(0F)
        spawnType = listOf(36, 20).random()
        if (spawnType == 20) {
            entrancePos = (routeGraph.getNode(spawnType).position - routeGraph.getNode(3)
                .position) * 0.99F
            targetPoint = routeGraph.getNode(spawnType).position + entrancePos
        } else targetPoint = routeGraph.getNode(spawnType).position
        addCommand(1001, 0)
        addCommand(1002, 0)
        // When variant bit 0 is set the actor is placed at the target at once; the vector's second
        // component goes to world Z.
        if ((getVariant() and 1) != 0) {
            actor.setWorldX(targetPoint.toArray()[0])
            actor.setWorldZ(targetPoint.toArray()[1])
            if (spawnType == 20) setDirection(2)
        } else {
            if (random.nextInt(5) == 0) playIntro(spawnType)
            addCommand(2007, 1)//show spade
            addCommand(1007)
            if (mood.isTimeForFirewood()) addCommand(1009)
            if (spawnType == 20) {
                addCommand(14, 3)
                addCommand(
                    12,
                    entrancePos.toArray()[0].toInt()
                )
                addCommand(
                    13,
                    entrancePos.toArray()[1].toInt()
                )
                addCommand(11, spawnType)
            }
            else addCommand(
                14,
                spawnType
            )
            addCommand(7)
        }
        // Called last so the queued commands are already in place.
        super.onActivate()
    }

    override fun onUpdate(time: Long) {
        super.onUpdate(time)
        // time is taken as milliseconds; dt is in seconds for the forces and the fade.
        val dt = time / 1000f
        when (state) {
            2000 -> {
                val xDirection = NumberUtil.sign(direction)
                val animationSpeed = getAnimationSpeed()
                // Between pulses the higher damping of 6 brings the actor to a stop.
                val appliedDamping = if (animationSpeed > 0) damping else 6f
                applyForce(Vector2(animationSpeed * xDirection, 0F), appliedDamping, dt)
                // stop once the actor has moved stateArg away from where digging started
                val remaining = abs(actor.getWorldX() - targetPoint.toArray()[0])
                // With stateArg 140 digging ends once x is 140 units from the start; escaping and
                // the 180 time limit end it as well.
                if (escaping || elapsedTime > 180F || remaining >= stateArg) {
                    setState2(3)
                }
            }
            // The effect follows the actor each frame, 4 units above it; when the animation ends,
            // outcome 2 shows the chest and 3 shows both shovels.
            2006 -> {
                effectView?.setVisible(true)
                effectView?.setWorldX(actor.getWorldX())
                effectView?.setWorldY(actor.getWorldY() + 4f)
                effectView?.setWorldZ(actor.getWorldZ())
                playAndWait(0, dt) {
                    fadingOut = true
                    when (stateArg) {
                        2 -> setChestShown(true)
                        3 -> {
                            setShovelShownSecond(true)
                            setShovelShownFirst(true)
                        }
                    }
                }
            }
            2002 -> playAndWait(0, dt) { setChestShown(true) }
            2004 -> {
                playAndWait(0, dt)
            }
        }
        // The fade runs in every state once fadingOut is set.
        val effect = findSpineObject()
        if (fadingOut && effect != null) effect.setAlpha(effect.getAlpha() - dt / 9F)
    }

    override fun refillCommands() {
        // True while track 0 plays the looping dig animation.
        val isWalking = listOf(animNames[0]).contains(trackAnimations[0])
        when {
            // The exit sequence shows the spade, routes back to spawnType and ends with command 5.
            escaping || elapsedTime > 180F -> {
                addCommand(2004, 3)
                addCommand(2007, 1)
                addCommand(1, spawnType)
                addCommand(14, 2)
                addCommand(1013)
                addCommand(1006, 0)
                addCommand(5, 0)
            }
            startRoll == 0 -> {
                if (isWalking) {
                    if (random.nextInt(5) == 0) {
                        addCommand(2002, 0)
                        addCommand(1, spawnType)
                        addCommand(14, 2)
                        addCommand(1013)
                        addCommand(1006, 0)
                        addCommand(5, 0)
                    } else {
                        // Chance is sqrt(1 - mood): mood 0.75 gives 0.5, so about half the refills
                        // scratch the head.
                        val scratchHead = sqrt((1F - mood.getMoodScale()).toDouble())
                            .toFloat() > random.nextFloat() * 1F
                        val escapeOut = actor.getWorldX() - lastPoint.toArray()[0]
                        when {
                            // Drift past 125 units turns the actor with 1008 (0 for positive
                            // drift, 1 for negative) and starts a new line with a 10 unit dig.
                            escapeOut > 0 && abs(escapeOut) > 125 -> {
                                if (scratchHead) addCommand(2004, 5)
                                addCommand(1008, 0)
                                addCommand(2005)
                                addCommand(2000, 10)
                            }
                            escapeOut < 0 && abs(escapeOut) > 125 -> {
                                if (scratchHead) addCommand(2004, 5)
                                addCommand(1008, 1)
                                addCommand(2005)
                                addCommand(2000, 10)
                            }

                            // Splits the usual 140 unit dig into 75 and 65 with the scratch in
                            // between.
                            scratchHead -> {//scratch head
                                addCommand(2000, 75)
                                addCommand(2004, 5)
                                addCommand(2000, 65)
                            }

                            else -> { addCommand(2000, 140); }
                        }
                    }
                } else {
                    // Not yet digging: hide the spade, play dig_start2, record the line start and
                    // dig 10 units.
                    addCommand(2007, 0)//hide spade
                    addCommand(2004, 1)
                    addCommand(2005)
                    addCommand(2000, 10)
                }
            }
            // This branch always sinks one deep hole with a random outcome 0..3, then leaves by
            // the same route as the exit branch.
            startRoll == 1 -> {
                addCommand(2007, 0)//hide spade
                addCommand(2004, 1)
                addCommand(2005)
                addCommand(2000, 10)
                addCommand(
                    2006, random.nextInt(4)
                )
                addCommand(
                    1,
                    spawnType
                )
                addCommand(14, 2)
                addCommand(1013)
                addCommand(1006, 0)
                addCommand(5, 0)
            }
        }
    }

    /**
     * Used by the debug log in setState2; codes without a name here go to the superclass.
     */
    override fun describeState(state: Int): String {
        return when (state) {
            2000 -> "DIGS"
            2002 -> "TREASURE"
            2004 -> "ACTION"
            2005 -> "BEGIN_LINE"
            2006 -> "DIG_DEEP"
            2007 -> "SHOW_SPADE"
            else -> super.describeState(state)
        }
    }
}
