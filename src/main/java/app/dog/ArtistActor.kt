/*
 * Walks an artist to a spot, runs a painting routine of six steps with optional idle pauses, and
 * sends the artist home, all driven by (2000, index) commands into one animation table. onActivate
 * builds the whole queue up front, exit commands included. setState plays the indexed animation on
 * track 0, and onUpdate waits for that track while in state 2000. The walk, track-scale, speed and
 * mix overrides fit the artist animations to the base actor's movement. In states 1, 10 and 11,
 * onUpdate eases the depth towards route node 9.
 */
package app.dog

import app.spine.ActorModel
import app.debug.DebugFlags
import app.debug.Log
import kotlin.math.exp

class ArtistActor(
    behavior: AnimalBehavior,
    obj: ActorModel,
    i: Int = 0
) : GrandpaActor(Companion, behavior, obj, i) {

    /**
     * The argument of a (2000, n) command indexes this array: 6 is start, 7 finish, 8 to 13 the
     * six paint steps and 14 to 19 the idles paired with them; 0 to 5 are used by the home and
     * walk overrides.
     */
    private val animNames = arrayOf(
        "artist/home_out",
        "artist/home_in",
        "artist/walk",
        "artist/walk2",
        "artist/diagonal_walk_45",
        "artist/diagonal_walk_from_45",
        "artist/start",
        "artist/finish",
        "artist/paint_1",
        "artist/paint_2",
        "artist/paint_3",
        "artist/paint_4",
        "artist/paint_5",
        "artist/paint_6",
        "artist/idle_1",
        "artist/idle_2",
        "artist/idle_3",
        "artist/idle_4",
        "artist/idle_5",
        "artist/idle_6"
    )
    /**
     * Track scale for the artist animations that are not walks.
     */
    private var speedScale = 1.0F / defaultSpeed

    init {
        setTurnMode(1)
        setExitTime(1.2F)
    }

    /**
     * The index argument is ignored; the same home-in pair is returned every time.
     */
    override fun getHomeInAnimation(i: Int): Pair<String, String> =
        Pair(animNames[1], "artist/home_in")

    /**
     * Reading this property has side effects: it sets direction 1 and stops walking before
     * returning.
     */
    override val homeOutAnimation: Pair<String, String> get() {
        setDirection(1)
        stopWalking()
        return Pair(animNames[0], "artist/home_out")
    }

    override fun getTrackScale(i: Int, name: String): Float {
        // Walk animations follow the walking speed multiplier.
        if (animNames.slice(2..5).contains(name)) {
            return speedMultiplier
        }
        // Every other artist animation uses speedScale.
        if (animNames.contains(name)) {
            return speedScale
        }
        return super.getTrackScale(i, name)
    }

    override fun getAnimationSpeed(): Float {
            // The speed comes from track 0: walk animations give walkSpeed times speedMultiplier,
            // any other named animation the superclass speed, and an empty track or an unnamed
            // entry 0.
            val current = spineObject.getState().getCurrent(0)
            if (current != null) {
                val animationName = current.getAnimationName()
                if (animationName != null) {
                    if (animNames.slice(2..5).contains(animationName)) {
                        return walkSpeed * speedMultiplier
                    }
                    return super.getAnimationSpeed()
                }
            }
            return 0.0F
        }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + describeState(state) + ", " + arg + ")")
        }
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        // Codes from 2000 up are stored here; only 2000 plays something, the animation at index
        // stateArg, without looping.
        setStateRaw(state)
        setStateArg(arg)
        if (state == 2000) {
            playTrackAnimation(0, animNames[stateArg], false)
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // No mix when starting from an empty track into start, when switching to home_out or
        // home_in, or when going from finish straight into walk2; everything else uses the
        // superclass duration.
        if (cur == "" && next == animNames[6]) {
            return 0.0F
        }
        if (next == animNames[0]) {
            return 0.0F
        }
        if (next == animNames[1]) {
            return 0.0F
        }
        if (cur == animNames[7] && next == animNames[3]) {
            return 0.0F
        }
        return super.getMixDuration(cur, next)
    }

    override fun onActivate() {
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1002, 0))
        // Odd variants begin at route node 7; even variants queue 1007, (14, 9) and (14, 7).
        if ((getVariant() and 1) != 0) {
            val point = routeGraph.getNode(7).getPosition()
            actor.setWorldX(point.data[0])
            actor.setWorldZ(point.data[1])
        } else {
            commandQueue.add(Pair(1007, 0))
            commandQueue.add(Pair(14, 9))
            commandQueue.add(Pair(14, 7))
        }
        addCmd(2000, 6)
        // Example for i = 2: idle_3 (16) is queued only when random.nextInt(3) returns 0, and
        // paint_3 (10) is always queued after it.
        for (i in 0 until 6) {
            if (random.nextInt(3) == 0) {
                addCmd(2000, i + 14)
            }
            addCmd(2000, i + 8)
        }
        addCmd(2000, 7)
        // After finish, the queue ends with (14, 9), (14, 2), 1013, 1006 and 5.
        addCmd(14, 9)
        addCmd(14, 2)
        addCommand(1013)
        addCommand(1006)
        addCommand(5)
        super.onActivate()
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val dt = deltaMs / 1000.0F
        val state = this.state
        // State 2000 only waits for track 0; states 1, 10 and 11 go on to the depth easing, and
        // every other state stops here.
        if (state != 1) {
            if (state == 2000) {
                simpleStateUpdateWaitTrack(0, dt)
                return
            }
            if (state != 10 && state != 11) {
                return
            }
        }
        // Applies only with direction 2 while the current command's argument is 9, and only ever
        // lowers the actor's Z towards node 9's Z.
        if (direction == 2 && currentCmd.second == 9) {
            val point = routeGraph.getNode(9).getPosition()
            if (actor.getWorldZ() > point.data[1]) {
                val worldZ = actor.getWorldZ()
                // Example: with a gap of 2 and dt of 1 second, the gap shrinks to 2 × e^-0.5,
                // about 1.21.
                val targetZ = point.data[1]
                // Ease towards the target depth.
                actor.setWorldZ(targetZ + (worldZ - targetZ) * exp(-dt * 0.5F))
            }
        }
    }

    override fun getWalkAnimation(angle: Float, diagonal: Boolean): String {
        // Only for action "walk": diagonal paths below 20 use walk for direction 1 and walk2
        // otherwise, and steeper diagonal paths use diagonal_walk_45; straight paths use walk
        // below 20 and diagonal_walk_from_45 from 20 up.
        return if (action == "walk") {
            if (diagonal) {
                if (angle < 20.0F) {
                    if (direction == 1) animNames[2] else animNames[3]
                } else {
                    animNames[4]
                }
            } else {
                if (angle < 20.0F) animNames[2] else animNames[5]
            }
        } else {
            super.getWalkAnimation(angle, diagonal)
        }
    }

    /**
     * The exit commands are already queued at the end of onActivate, so nothing is added here.
     */
    override fun refillCommands() {
    }

    override fun describeState(i: Int): String {
        // Only 2000 is named here; other codes go to the superclass.
        return if (i == 2000) "ACTION" else super.describeState(i)
    }

    companion object
}
