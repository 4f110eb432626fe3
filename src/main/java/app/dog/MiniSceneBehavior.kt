/*
 * Sends the umbrella-carrying actor between randomly chosen route points to play short mini-scene
 * animations until elapsedTime passes 90 or rain sends it out. onActivate fixes the point list and
 * queues the start, and refillCommands adds a walk plus a few scenes whenever the queue empties.
 * setState turns state 2000 into one of miniSceneAnimations, and the mood sets their speed and
 * adds the sweat scene.
 */
package app.dog

import app.debug.DebugFlags
import app.debug.Log
import app.spine.ActorModel
import app.random.RandomSource

class MiniSceneBehavior(script: AnimalBehavior?, obj : ActorModel, private val mood: WoodcutterMood, variant: Int = 0) : GrandpaActor(Companion, script, obj, variant) {
    companion object {

    }

    /**
     * Separate generator, used only to choose which mini-scene to play.
     */
    private val random2 = RandomSource(2)


    private var moodFactor = 1f
    private lateinit var points: List<Int>

    private val miniSceneAnimations = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
        )

    init {
        setTurnMode(1)
        setSpeedMultiplier(13f/20f)
        // Rain drops everything still queued and replaces it with the way out.
        rainEvent.add {
            resetSequence()
        }
    }

    private fun resetSequence() {
        // already leaving
        if (listOf(1006, 5).contains(state)) {
            return
        }
        commandQueue.clear();
        commandQueue.add(Pair(1010, 0))
        commandQueue.add(Pair(14, 2))
        commandQueue.add(Pair(1011, 0))
        addCmd(1013)
        commandQueue.add(Pair(1006, 0))
        commandQueue.add(Pair(5, 0))

    }

    override fun onPrepare() {
        super.onPrepare()
        loadUmbrella()
    }


    override fun getRotationAnimation(walkAnim: String, rotationEx: Boolean): String? {
        return if (miniSceneAnimations.any { it == walkAnim } && rotationEx) {
            "rotation/rotation"
        } else super.getRotationAnimation(walkAnim, rotationEx)
    }


    override fun getTrackScale(trackIndex: Int, name: String): Float {
        return if (miniSceneAnimations.any { it  == name }) moodFactor else super.getTrackScale(trackIndex, name)
    }

    override fun setState(value: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) Log.debug("===" + actor.name + ".setState(" + describeState(value) + ", " + arg + ")")
        if (value < 2000) {
            super.setState(value, arg)
            return
        }
        setStateRaw(value)
        setStateArg(arg)
        when (value) {
            2000 -> {
                // stateArg indexes miniSceneAnimations directly, so the argument must lie in 0..7;
                // index 7 is queued only by the hot-mood checks in refillCommands.
                playTrackAnimation(0, miniSceneAnimations[stateArg], false)
            }
        }
    }

    override fun onActivate() {
        // The list stays fixed for the whole visit; refillCommands and the odd-variant placement
        // both draw from it.
        points = if (random.nextBoolean()) listOf(8, 9, 34, 2, 3, 18) else listOf(1, 23, 0, 5)
        commandQueue.add(Pair(1001, 0))
        commandQueue.add(Pair(1002, 0))
        // An odd variant starts already standing at one of the points instead of queuing 1007 and
        // possibly 1009.
        if ((getVariant() and 1) != 0) {
            val point = routeGraph.getNode(points.random()).position
            actor.setWorldX(point.data[0]);
            actor.setWorldZ(point.data[1])

        } else {
            commandQueue.add(Pair(1007, 0))
            if (mood.isTimeForFirewood()) {
                commandQueue.add(Pair(1009, 0))
            }
        }
        super.onActivate()
    }

    override fun onUpdate(elapsed: Long) {

        super.onUpdate(elapsed)
        // Falls linearly as the fade factor rises, e.g. 0 gives 0.7, 0.5 gives 0.6 and 1 gives
        // 0.5; getTrackScale applies it to every mini-scene animation.
        moodFactor = -0.19999999f * mood.getFadeFactor() + 0.7f
        val t = elapsed * 0.001f
        if (state == 2000) advanceTrack(0, t)
    }

    override fun refillCommands() {
        val seconds = elapsedTime
        // Past this limit, refills stop adding scenes and queue the route to point 2 and the exit
        // instead.
        if (seconds > 90) {
            addRouteToNode(2)
            addCmd(1013)
            commandQueue.add(Pair(1006, 0))
            commandQueue.add(Pair(5, 0))
            return
        }

        // retry until a walk to one of the points could be queued
        do {
            val result = addRouteToNode(points.random())
        }
        while (result == 0)


        if (mood.isHot() && random.nextFloat() > 0.7f) {
            addCommand(2000, 7)
        }
        // The count comes from random.nextInt(2, 5), and each scene takes its index from random2,
        // while the sweat scene is added only by the two hot-mood checks around this loop.
        val index = random.nextInt(2, 5)
        for (i in 0 until index) {
            commandQueue.add(Pair(2000, random2.nextInt(7)))
        }
        if (mood.isHot() && random.nextFloat() > 0.7f) {
            addCommand(2000, 7)
        }
    }

    override fun describeState(state : Int):String {
        return when (state) {
            2000 -> "ACTION"
            else -> super.describeState(state)
        }
    }

}
