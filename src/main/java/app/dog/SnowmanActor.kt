/*
 * Runs a scene in which the actor builds a snowman that is kept as a second skeleton model beside
 * it. onPrepare loads the snowman once under a fixed name so that onStart can find it again.
 * onStart either skips the scene when a finished snowman exists, or queues a walk, a wait for
 * loading and the build steps. States from 2000 up are handled here and advanced in onUpdate,
 * while idle loops on snowman tracks 1 and 2 keep blinks and head turns going.
 */
package app.dog

import app.spine.ActorModel
import app.debug.DebugFlags
import app.debug.Log
import app.math.Vector3 as PositionHolder
import app.math.Vector2
import rs.lib.mp.spine.SpineObject
import util.RandomUtil

/**
 * Snow man specific actor
 */
class SnowmanActor(script: AnimalBehavior, obj: ActorModel, mood: WoodcutterMood, variant: Int) :
    GrandpaActor(Companion, script, obj, variant) {
    private val myState = mood
    /**
     * Set in onPrepare and overwritten in onStart by the container lookup, which may return null;
     * hideActor disposes it unless myFinished is set.
     */
    private var mySnowman: ActorModel? = null
    private val mySpeedScale = 1 / defaultSpeed
    /**
     * Set once build step 2 or later completes, or when onStart finds a finished snowman, so that
     * hiding the actor then leaves the snowman in place.
     */
    private var myFinished = false
    private val myAnimNames = arrayOf("snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky", "joy/joy_jump")
    private val myPartAnimNames = arrayOf("part_1", "part_2", "part_3", "snow_appear", "eye/blink", "head/to_left", "head/to_right")

    init {
        setTurnMode(1)
    }

    override fun onPrepare() {
        super.onPrepare()

        if (mySnowman == null) {
            mySnowman = loadSkeleton("snowman", "idle", 1f, {
                val spineObject = it.getBody().getDisplayObject() as SpineObject
                startFirstPart(spineObject)
            })
            mySnowman?.name = "snowman_spn"
        }
    }

    private fun startFirstPart(spineObject: SpineObject) {
        val duration = RandomUtil.randomFloat(1.5f, 4f)
        // Queues a blink on snowman track 1 after a random 1.5 to 4 second delay. When the
        // listener sees type 3, it queues the next blink with a fresh delay.
        spineObject.state.addAnimation(1, myPartAnimNames[4], false, duration).setListener(landscapeView.getThreadController()) { _, type, _, _ ->
            if (type == 3) {
                startFirstPart(spineObject)
            }
        }
    }

    override fun getTrackScale(index: Int, name: String): Float {
        if (name in myAnimNames) {
            return mySpeedScale
        }
        return super.getTrackScale(index, name)
    }

    private fun findSpineObject(): SpineObject? {
        return mySnowman?.getBody()?.getDisplayObject() as? SpineObject
    }

    private fun startSecondPart(spineObject: SpineObject) {
        val duration = RandomUtil.randomFloat(4f, 6f)
        val currentAnimName = spineObject.state.getCurrent(2)?.animationName
        // Alternates the head turns on track 2: when to_right is current it queues to_left,
        // otherwise it queues to_right, each after 4 to 6 seconds.
        val animName = myPartAnimNames[if (currentAnimName == myPartAnimNames[6]) 5 else 6]
        spineObject.state.addAnimation(2, animName, false, duration).setListener(landscapeView.getThreadController()) { _, type, _, _ ->
            if (type == 3) {
                startSecondPart(spineObject)
            }
        }
    }

    override fun setState(state: Int, arg: Int) {
        val actor = this.actor
        if (DebugFlags.enabled && isDebugEnabled) Log.debug("===${actor.name}.setState(${describeState(state)}, $arg)")

        // States from 2000 up store their raw state and argument here, and only 2000 gets extra
        // setup, so 2001 simply waits in onUpdate.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }

        setStateRaw(state)
        setStateArg(arg)

        when (state) {
            2000 -> {
                setVelocity(PositionHolder(0f))
                // The argument indexes both name arrays. Steps 0 to 2 pair part_N with part_N,
                // step 3 pairs look_in_the_sky with snow_appear, and step 4 plays joy_jump without
                // touching the snowman.
                playTrackAnimation(0, myAnimNames[stateArg], false)
                if (stateArg < 4) {
                    mySnowman?.setVisible(true)
                    findSpineObject()?.useCulling = false
                    // Only step 0 positions the snowman, copying the actor's scale, position and
                    // direction with worldZ set one unit higher.
                    if (stateArg == 0) {
                        mySnowman?.scale = actor.scale
                        mySnowman?.worldX = actor.worldX
                        mySnowman?.worldY = actor.worldY
                        mySnowman?.worldZ = actor.worldZ + 1
                        mySnowman?.direction = actor.direction
                    }
                    findSpineObject()?.setAnimation(0, myPartAnimNames[stateArg], false)
                }
            }
        }
    }

    override fun hideActor() {
        super.hideActor()
        if (!myFinished) {
            mySnowman?.dispose()
        }
    }

    override fun onStart() {
        mySnowman = container?.getChildByNameOrNull("snowman_spn") as? ActorModel
        // An existing snowman together with variant bit 2 marks the scene as done, so no commands
        // are queued at all.
        if (mySnowman != null && (getVariant() and 2) != 0) {
            myFinished = true
            completeSetup()
            return
        }

        val endPoint = Vector2(-113.75f, 0f)
        addCommand(1001)
        addCommand(1002)

        // Bit 1 places the actor directly at node 9 plus the offset. Otherwise commands 12, 13 and
        // 11 walk it there with truncated values, so -113.75 becomes -113.
        if ((getVariant() and 1) != 0) {
            val track = routeGraph.getNode(9).getPosition()
            val loc: Vector2 = track.add(endPoint)
            val pos = actor
            pos.worldX = loc.toFloatArray()[0]
            pos.worldZ = loc.toFloatArray()[1]
            setDirection(1)
        }
        else {
            addCommand(1007)
            if (myState.isTimeForFirewood()) {
                addCommand(1009)
            }
            addCmd(12, endPoint.toFloatArray().get(0).toInt())
            addCmd(13, endPoint.toFloatArray().get(1).toInt())
            addCmd(11, 9)
        }
        // 2001 holds until the snowman skeleton is loaded, then steps 0 to 3 build the snowman and
        // step 4 plays three times.
        addCommand(2001)
        addCmd(2000, 0)
        addCmd(2000, 1)
        addCmd(2000, 2)
        addCmd(2000, 3)
        for (i in 0 until 3) {
            addCmd(2000, 4)
        }
        addCmd(14, 2)
        addCommand(1013)
        addCommand(1006)
        addCommand(5)

        super.onStart()

        spineObject.useCulling = false
    }

    override fun refillCommands() {
        addCommand(5)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val spineObject: SpineObject? = findSpineObject()

        // dt is in milliseconds, so 16 becomes 0.016 seconds for playAndWait.
        val dtSeconds = dt / 1000f

        when (state) {
            2001 -> {
                if (spineObject != null && spineObject.isLoaded) {
                    setState(3)
                }
            }

            2000 -> playAndWait(0, dtSeconds) {
                // After step 2, the head-turn loop starts and the actor turns to direction 2.
                if (stateArg == 2) {
                    val s = checkNotNull(findSpineObject())
                    startSecondPart(s)
                    setDirection(2)
                    updateDirection()
                }

                if (stateArg >= 2) {
                    myFinished = true
                }
            }
        }
    }

    companion object {
    }
}
