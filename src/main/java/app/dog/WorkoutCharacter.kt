/*
 * Drives a workout character: on activation it fills the inherited command queue with pairs of
 * state code and argument, then hands over to the base class. The queue holds an entry step, a
 * headwear step, a way to a route node, one of three exercise schedules chosen by routine, and
 * closing steps. Codes below 2000 go to the base setState. Codes from 2000 up are handled here,
 * and each one handled plays a fitness animation on track 0. onUpdate advances that track and,
 * during the two moonwalk states, slides the actor 70 units along x using the progress of the
 * track kept in trackMoonwalk.
 */
package app.dog

import app.debug.DebugFlags
import core.Feedback
import app.debug.Log
import app.math.Vector2
import app.math.Vector3
import app.spine.ActorModel
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.random.Random

/**
 * routine picks the exercise schedule (0, 1 or 2; any other value queues no exercises), mood
 * supplies the headwear and the firewood check, and the lowest bit of variant decides whether the
 * actor is placed at its node at once or walks there.
 */
class WorkoutCharacter(
    script: AnimalBehavior,
    obj: ActorModel,
    private val routine: Int,
    private val mood: WoodcutterMood,
    variant: Int = 0
) : GrandpaActor(Companion, script, obj, variant) {
    /**
     * Start point of the moonwalk, captured when state 2014 begins and reused unchanged by 2015,
     * so the return leg ends exactly where the outward leg started.
     */
    private var basePosition = Vector2(0f)
    /**
     * Recomputed on every update as 1 / defaultSpeed, so with defaultSpeed 2 the listed fitness
     * tracks play at 0.5 speed.
     */
    private var animationSpeedScale = 1f
    /**
     * Read only in the 2014 and 2015 branches of onUpdate, and setState assigns it on entering
     * either state, so it is set before any read in the order the schedules use.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    /**
     * Entries are addressed by position in setState, getAnimationSpeed and the 2024 argument,
     * where 4 selects the sweat clip, so inserting or reordering entries shifts every one of those
     * lookups.
     */
    private val animationNames: Array<String> = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand", //5
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish", //10
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",  //15
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_finish"
    )

    init {
        turnMode = 1
    }

    private fun scheduleLotosSequence() {
        // Seeded from Feedback.seedBase(), so the same value reproduces the same repeat counts.
        val random = Random(Feedback.seedBase())

        // Both values run once, 0 then 1, so the lotus position block is always queued before the
        // face block.
        val tests = (0..1).toList()
        tests.take(2).forEach {
            when (it) {
                0 -> {
                    commandQueue.add(Pair(2016, 0))
                    // The upper bound is exclusive, so the idle clip repeats 4 or 5 times.
                    for (i in 0 until random.nextInt(4, 6)) {
                        commandQueue.add(Pair(2017, 0))
                    }
                    commandQueue.add(Pair(2018, 0))
                }
                1 -> {
                    commandQueue.add(Pair(2019, 0))
                    for (i in 0 until random.nextInt(4, 6)) {
                        commandQueue.add(Pair(2020, 0))
                    }
                    // Eight of the ten possible values queue levitation (about 80%); otherwise one
                    // more face idle is queued in its place.
                    if (random.nextInt(10) < 8) {
                        commandQueue.add(Pair(2021, 0))
                    } else {
                        commandQueue.add(Pair(2020, 0))
                    }
                    commandQueue.add(Pair(2022, 0))
                }
            }
        }
    }


    private fun scheduleSessionOne() {
        val random = Random(Feedback.seedBase())

        // Seven blocks are queued in this fixed order, each drawing from the same seeded
        // generator, so the draws in later blocks depend on how many values earlier blocks
        // consumed.
        val tests = (0..6).toList()
        tests.forEachIndexed { i, it ->
            when (it) {
                0 -> {
                    // The 1008 argument, 0 or 1, is drawn before the block it precedes.
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2000, 0))
                    // The press clip repeats 3 to 6 times between start and finish.
                    for (i in 0 until random.nextInt(3, 7)) {
                        commandQueue.add(Pair(2002, 0))
                    }
                    commandQueue.add(Pair(2001, 0))
                }
                1 -> {
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2004, 0))
                    // The plank idle repeats 2 to 5 times.
                    for (i in 0 until random.nextInt(2, 6)) {
                        commandQueue.add(Pair(2005, 0))
                    }
                    commandQueue.add(Pair(2006, 0))
                }

                2 -> {
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2011, 0))
                }

                3 -> {

                    // times is 1 or 2, and the same count is used for the wheel after 1008 with 1
                    // and again after 1008 with 0; with times 2, setState plays wheel start, idle,
                    // idle and finish.
                    val times = random.nextInt(1, 3)
                    commandQueue.add(Pair(1008, 1))
                    commandQueue.add(Pair(2012, times))
                    commandQueue.add(Pair(1008, 0))
                    commandQueue.add(Pair(2012, times))
                }
                4 -> {
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2013, 0))
                }
                5 -> {
                    // The argument is fixed at 0 here, and 2014 must precede 2015 because only
                    // 2014 records basePosition.
                    addCmd(1008, 0)

                    commandQueue.add(Pair(2014, 0))
                    commandQueue.add(Pair(2015, 0))
                }
                6 -> {
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2023, 0))
                }
            }

            // After every block except the first, a draw above 0.4 (about 60%) queues the sweat
            // clip at index 4.
            if (i >= 1 && random.nextFloat() > 0.4f) addCmd(2024, 4)
        }
        // The breathing clip always closes the schedule.
        addCommand(2003)
    }

    private fun scheduleWorkoutSequence() {
        // The four workouts run in fixed order; the draws use the random in scope rather than a
        // generator seeded from Feedback.seedBase(), so they are not tied to that seed.
        val tests = (0..3).toList()
        tests.forEachIndexed { i, it ->
            when (it) {
                0 -> {
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2007, 0))
                }
                1 -> {
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2008, 0))
                }
                2 -> {
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2009, 0))
                }
                3 -> {
                    addCmd(1008, random.nextInt(2))

                    commandQueue.add(Pair(2010, 0))
                }
            }

            if (i >= 1 && random.nextFloat() > 0.4f) addCmd(2024, 4)
        }
        addCommand(2003)
    }

    /**
     * Builds the whole command queue for the visit and calls super.onActivate() only after the
     * queue is complete.
     */
    override fun onActivate() {
        var dir = Vector2(0f)
        val randomNodeIndex = 0
        // Only routine 2 can pick node 8, on a coin flip; otherwise node 9 or node 0 with an
        // offset.
        val targetNodeIndex = if (this.routine == 2 && random.nextInt(2) == 0) {
            // lotos
            8
        } else {
            if (random.nextInt(2) == 0) {
                9
            } else {
                // ofs lies in [0.2, 0.5); with node 0 at (100, 0), node 2 at (0, 0) and ofs 0.3,
                // dir is (30, 0).
                val ofs: Float = 0.2f + 0.3f * random.nextFloat()
                dir = routeGraph.getNode(randomNodeIndex).position.minus(
                    routeGraph.getNode(2).position
                ).times(ofs)

                randomNodeIndex
            }
        }

        commandQueue.add(Pair(1001, 0))

        when(mood.getHeadwear()){
            WoodcutterMood.Headwear.NAKED -> {
                addCommand(1003)
            }
            WoodcutterMood.Headwear.HEADBAND -> {
                addCommand(1004)
            }
            WoodcutterMood.Headwear.WINTER_HAT ->{
                addCommand(1005)
            }
        }

        // The bit test sees only the lowest bit, so variant 3 places the actor directly at the
        // node position minus dir, for example (70, 0) with the numbers above, while variant 2
        // takes the walking branch.
        if ((getVariant() and 1) != 0) {
            val routePos = routeGraph.getNode(targetNodeIndex).position
            val v1 = routePos.minus(dir)
            actor.setWorldX(v1.x)
            actor.setWorldZ(v1.y)
        } else {
            addCommand(1007)
            if(mood.isTimeForFirewood()){
                addCommand(1009)
            }
            // The offset is negated and truncated toward zero, so -30.7 becomes -30 and offsets
            // under one unit are lost.
            addCmd(12, -dir.x.toInt())
            addCmd(13, -dir.y.toInt())
            addCmd(15, targetNodeIndex)
        }

        when(this.routine) {
            0 -> scheduleWorkoutSequence()
            1 -> scheduleSessionOne()
            2 -> scheduleLotosSequence()
        }

        // These closing commands run after whichever schedule was queued, because they are
        // appended only once the schedule is in place.
        commandQueue.add(Pair(14, 2))
        addCommand(1013)
        commandQueue.add(Pair(1006, 0))
        commandQueue.add(Pair(5, 0))

        super.onActivate()
    }

    /**
     * Left empty, so nothing is added once the queue built in onActivate has been used up.
     */
    override fun refillCommands() {

    }

    override fun onUpdate(timeMs: Long) {
        super.onUpdate(timeMs)
        animationSpeedScale = (1 / defaultSpeed)

        val dtSeconds = timeMs / 1000f

        // Every code handled in setState advances track 0 here except 2014 and 2015, which instead
        // move the actor from the moonwalk track's progress.
        when(state){
            2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013,
            2016, 2017, 2018, 2019, 2020, 2021, 2022, 2023, 2024 -> {
                updateTrack(0, dtSeconds)
            }
            2014 -> {
                val t = trackMoonwalk
                val basePos = basePosition
                val pos2 = basePos.plus(Vector2(70f, 0f))
                val elapsed = t.trackTime
                // Progress is elapsed time over total time, clamped to [0, 1]; with trackTime 0.5
                // and 1.5 remaining, frac is 0.25 and x is basePosition.x + 17.5.
                val frac = Math.min(Math.max(elapsed / (elapsed + t.trackRemainingTime), 0f), 1f)
                val x = basePos.x + (pos2.x - basePos.x) * frac
                actor.setWorldX(x)
            }
            2015 -> {
                val t = trackMoonwalk
                val basePos = basePosition
                val pos2 = basePos.plus(Vector2(70f, 0f))
                val elapsed = t.trackTime
                val frac = Math.min(Math.max(elapsed / (elapsed + t.trackRemainingTime), 0f), 1f)
                // The same progress runs in reverse, from basePosition.x + 70 back to
                // basePosition.x.
                val x = pos2.x + (basePos.x - pos2.x) * frac
                actor.setWorldX(x)
            }
            else ->{

            }
        }
    }

    /**
     * Only the listed clips follow animationSpeedScale; lotus, breathing, sweat and plank idle
     * clips use the base scale.
     */
    override fun getTrackScale(trackIndex: Int, name: String): Float {
        return when (name) {
            "fitness/moon_walk",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/press_finish",
            "fitness/headstand",
            "fitness/wheel/wheel_idle", "fitness/wheel/wheel_start", "fitness/wheel/wheel_finish",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_start",
            "fitness/press_anmation",
            "fitness/slopes",
            "fitness/sit_up1" -> animationSpeedScale
            else -> super.getTrackScale(trackIndex, name)
        }
    }

    override fun getAnimationSpeed(): Float {

        val track = spineObject.state.getCurrent(0) ?: return 0f
        val trackName = track.animationName ?: return 0f
        // t is the fraction of the current track played so far, used only by the wheel finish
        // case.
        val t = track.trackTime / track.trackDuration

        return when {
            trackName == animationNames.get(0) -> walkSpeed * 2f
            (trackName == animationNames.get(1)) -> walkSpeed * 0.5f
            (trackName == animationNames.get(2)) -> {
                // With a 1 s finish clip at trackTime 0.7, t is 0.7, so the speed drops to 0 for
                // the rest of the clip.
                if (t < 0.6f) {
                    walkSpeed * 2f
                } else {
                    0f
                }
            }
            else -> super.getAnimationSpeed()
        }
    }

    override fun getRotationAnimation(walkAnim: String, invert: Boolean): String? {

        // Any name in animationNames gets the same rotation clip, whatever invert is.
        return if(animationNames.contains(walkAnim))
            "rotation/rotation" else super.getRotationAnimation(walkAnim, invert)
    }

    /**
     * Gives readable names for the workout codes in debug logs; other codes fall back to the base
     * names.
     */
    override fun describeState(state: Int): String {
        return when(state){
            2007 -> "WORKOUT1"
            2014 -> "MOONWALK_R"
            2015 -> "MOONWALK_L"
            2023 -> "HEADSTAND"
            2013 -> "SIT_UP"
            2008 -> "WORKOUT2"
            2009 -> "WORKOUT3"
            2010 -> "WORKOUT4"
            2011 -> "SLOPES"
            2012 -> "WHEEL"
            2003 -> "BREATH"
            2000 -> "START_PRESS"
            2001 -> "STOP_PRESS"
            2002 -> "PRESS"
            2004 -> "PLANK_START"
            2006 -> "PLANK_STOP"
            2005 -> "PLANK_IDLE"
            2016 -> "LOTOS1_START"
            2018 -> "LOTOS1_STOP"
            2017 -> "LOTOS1_IDLE"
            2019 -> "LOTOS2_START"
            2022 -> "LOTOS2_STOP"
            2020 -> "LOTOS2_IDLE"
            2021 -> "LOTOS2_FLY"
            2024 -> "SWEAT"
            else -> super.describeState(state)
        }
    }

    override fun setState(newState: Int, v: Int) {
        if (DebugFlags.isDebug && isDebugEnabled) Log.debug("===" + actor.name + ".setState(" + describeState(
            newState
        ) + ", " + v + ")")
        // Codes below 2000 are left entirely to the base class, so state and stateArg are only
        // stored here for workout codes.
        if (newState < 2000) {
            super.setState(newState, v)
            return
        }

        state = newState
        stateArg = v

        when(newState){
            2000 -> {
                playAnimation(0, animationNames.get(15), false)
                velocity.set(Vector2(0f))
            }

            2002 -> playAnimation(0, "fitness/press_anmation", false, true)
            2014 ->{
                basePosition = currentPosition

                // checkNotNull throws IllegalStateException if playAnimation returns null. A
                // rotation clip is then added, and on its event of type 3 the listener sets
                // direction 2, updates the direction and switches to state 3.
                trackMoonwalk = checkNotNull(playAnimation(0, animationNames.get(14), false))
                val track = playAnimation(0, "rotation/rotation", false, true)
                track?.setListener(landscapeView.threadController) { _: SpineAnimationState, type: Int, _: SpineTrackEntry, _: String ->
                    if (type == 3) {
                        direction = 2
                        updateDirection()
                        setState(3)
                    }
                }
                velocity.set(Vector2(0f))
            }

            2015 -> {
                // Unlike 2014, this branch keeps the earlier basePosition and does not zero the
                // velocity.
                trackMoonwalk = checkNotNull(playAnimation(0, animationNames.get(14), false, true))
                val track = playAnimation(0, "rotation/rotation", false, true)
                track?.setListener(landscapeView.threadController) { _: SpineAnimationState, type: Int, _: SpineTrackEntry, _: String ->
                    if (type == 3) {
                        direction = 1
                        updateDirection()
                        setState(3)
                    }
                }
            }

            2003 -> {
                playAnimation(0, animationNames.get(17), false, true)
                velocity.set(Vector2(0f))
            }

            2023 -> {
                playAnimation(0, animationNames.get(5), false)
            }

            2011 -> {
                playAnimation(0, animationNames.get(12), false)
                velocity.set(Vector2(0f))
            }

            2008 -> {
                playAnimation(0, animationNames.get(7), false)
                velocity.set(Vector2(0f))
            }

            2007 -> {
                playAnimation(0, animationNames.get(6), false)
                velocity.set(Vector2(0f))
            }

            2009 -> {
                playAnimation(0, animationNames.get(8), false)
                velocity.set(Vector2(0f))
            }

            2010 -> {
                playAnimation(0, animationNames.get(9), false)
                velocity.set(Vector2(0f))
            }



            2001 -> {
                playAnimation(0, animationNames.get(10), false, true)
            }

            2004 -> {
                playAnimation(0, animationNames.get(16), false)
                velocity.set(Vector2(0f))
            }

            2006-> {
                playAnimation(0, animationNames.get(11), false, true)
            }

            2005 -> {
                playAnimation(0, "fitness/workout_plank_idle", false, true)
            }

            2016 -> {
                playAnimation(0, "fitness/lotos_position_start", false)
                velocity.set(Vector2(0f))
            }

            2018 -> {
                playAnimation(0, animationNames.get(18), false, true)
            }

            2017 -> {
                playAnimation(0, "fitness/lotos_position_idle", false, true)
            }

            2019 -> {
                playAnimation(0, "fitness/lotos_face_start", false)
                velocity.set(Vector2(0f))
            }

            2022 -> {
                playAnimation(0, animationNames.get(3), false, true)
            }

            2020 -> {
                playAnimation(0, "fitness/lotos_face_idle", false, true)
            }

            2021 -> {
                playAnimation(0, "fitness/lotos_face_idle_levetation", false, true)
            }

            2024 -> {
                // stateArg is used as an index, so it must lie in 0..18 or the lookup throws; the
                // schedules pass only 4.
                playAnimation(0, animationNames.get(stateArg), false)
            }

            2012 -> {
                velocity.set(Vector2(0f))
                playAnimation(0, animationNames.get(1), false)
                // abs lets a negative count work like a positive one, and a count of 0 gives an
                // empty range, so only start and finish play.
                for (i in 1..abs(stateArg)) {
                    playAnimation(0, animationNames.get(0), false, true)
                }
                playAnimation(0, animationNames.get(2), false, true)
            }

            2013 ->{
                playAnimation(0, animationNames.get(13), false)
                velocity.set(Vector2(0f))
            }

        }
    }

    /**
     * Empty companion passed as the first argument to the GrandpaActor constructor.
     */
    companion object
}

/** Sets the horizontal (x, z) velocity from a 2-D vector. */
private fun Vector3.set(v: Vector2) {
    // Writes only the x and z components (data[0] and data[2]) and leaves y unchanged, so setting
    // Vector2(0f) stops horizontal motion only.
    data[0] = v.data[0]
    data[2] = v.data[1]
}
