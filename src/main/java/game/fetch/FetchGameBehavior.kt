/*
 * Drives a spine-animated dog actor through a numbered command and state machine built on
 * WalkingSpineActor. Public entry points (startFetchGame, startJump, startThrowOver,
 * goToInitialPosition) and refillCommands push command codes. setState2 handles codes of 1000 and
 * above by starting animations and initialising fields, and onUpdate advances the active state
 * each frame until it calls enterState(3). playTrackAnimation layers a tail animation on track 1
 * and a head animation on track 2 over the body on track 0. fetchActive, stickHeld and stickAlpha
 * are shared between the fetch states, onCatch and the layer choice; totalRunDuration, runElapsed
 * and startPosition carry the scripted entrance runs from setState2 into onUpdate.
 */
package game.fetch

import app.dog.AnimalBehavior
import app.dog.DogCreature
import app.math.Vector3 as PositionHolder
import app.math.Vector2
import app.math.MathUtil
import app.random.RandomSource
import app.random.WeightedPicker
import app.debug.DebugFlags
import app.debug.Log
import app.util.NumberUtil
import app.walk.WalkingSpineActor
import app.walk.state2
import app.walk.stateRaw
import app.spine.ActorModel
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import rs.lib.mp.event.Signal as EventSignal
import rs.lib.mp.pixi.Point
import rs.lib.mp.spine.SpineTrackEntry

class FetchGameBehavior(skelCreature: ActorModel, private val mode: Int) : WalkingSpineActor(Companion, skelCreature) {
  /**
   * Sum of the track durations queued through addRunDuration. It is reset to 0 before each
   * accumulation and then serves as the divisor for entrance progress and velocity.
   */
  private var totalRunDuration = 0f
  /**
   * Seconds accumulated from the clamped per-frame dt while states 1003, 1004 and 1021 are active.
   */
  private var runElapsed = 0f
  /**
   * Set only in mode 4. It switches the node table returned by getFrameIndices and the way
   * refillCommands ends.
   */
  private var flipped = false
  /**
   * True from startFetchGame until onFetchEnd. While set, refillCommands adds nothing, the tail
   * and head choices change, TURN aligns Z with the dog, and hideActor tells the dog it is
   * leaving.
   */
  private var fetchActive = false
  /**
   * Cleared on every setState2 call for states of 1000 and above, and set again only by JUMP
   * (1007) and TAKE_STICK (1028). onCatch acts only while it is true, so it dispatches at most
   * once per such state entry.
   */
  private var stickHeld = false
  /**
   * Mirrors the alpha last written to the stick slot. A value above 0.5 makes playTrackAnimation
   * choose the stick-holding head.
   */
  private var stickAlpha = 0f
  /**
   * Dispatched by onCatch. Callers obtain it through getCatchController.
   */
  private var catchController = EventSignal()
  /**
   * Used only by goToInitialPosition to choose between its two return routes.
   */
  private val tossPlan = RandomSource(1)
  /**
   * Image-space start point of the entrance curves in states 1002, 1004, 1020 and 1021. JUMP
   * overwrites it with currentPosition.
   */
  private var startPosition = Vector2(0f)
  /**
   * End points of the scripted entrance runs: leftBound for state 1002 and rightBound for state
   * 1020.
   */
  private val leftBound = Vector2(-371.10938f, 410f)
  private val rightBound = Vector2(218.96875f, 410f)
  /**
   * Toggled by ALLOW_HEAD (1032). When false, walking and running body animations stop the head
   * track instead of playing a head layer.
   */
  private var headAllowed = true
  /**
   * Index 0 is the body jump on track 0, index 1 is the head layer played over it, and index 2 is
   * the head layer used while taking the stick.
   */
  private val animations = arrayOf("jump/default", "jump/default_head_jump", "idle/head_stick_up")

  /**
   * Fixed movement tuning for this actor. The walk speed of 100 and the run speed of 220 feed
   * getAnimationSpeed.
   */
  init {
    setTurnMode(2)
    setTurnRate(1f)
    setWalkSpeed(100f)
    setRunSpeed(220f)
    setMinAccel(1f)
    setMaxAccel(1f)
    setDamping(2f)
  }

  /**
   * Follows the container child named "grandpa", then its script as an AnimalBehavior, then that
   * behavior's currentAction as a DogCreature. It returns null as soon as any step fails.
   */
  private fun getDogCreature(): DogCreature? {
    val grandpa = container?.getChildByNameOrNull("grandpa") as? ActorModel
    val behavior = grandpa?.getScript() as? AnimalBehavior ?: return null
    return behavior.currentAction as? DogCreature
  }

  /**
   * Five route-graph node indices per side, used as the positions 0 to 4 that chooseNextIdle walks
   * between. Mode 4 also passes them straight to routeGraph.getNode.
   */
  private fun getFrameIndices() = if (flipped) arrayOf(15, 11, 29, 30, 31) else arrayOf(5, 0, 23, 1, 21)

  /**
   * Returns the container child named "stick" when it is an ActorModel, otherwise null.
   */
  private fun getStickActor() = container?.getChildByNameOrNull("stick") as? ActorModel

  /**
   * Picks the next of the five positions, queues a turn when the travel direction changes, queues
   * one random idle activity, and finally queues command 1 to the chosen node. Direction 2 means
   * moving towards higher indices and direction 1 towards lower ones. It returns the pair (next
   * index, new direction).
   */
  private fun chooseNextIdle(index: Int, direction: Int, rng: Random): Pair<Int, Int> {
    // Draw random indices until one lies in the current direction (or simply differs at the ends)
    var next = index
    // Example: with index 1 and direction 2, draws repeat until next is 2, 3 or 4. At index 4 with
    // direction 2, no higher index exists, so the else branch accepts any index other than 4. The
    // draw loops never end with next equal to index.
    when {
      direction == 2 && index < getFrameIndices().size - 1 -> while (next <= index) next = rng.nextInt(getFrameIndices().size)
      direction == 1 && index > 0 -> while (next >= index) next = rng.nextInt(getFrameIndices().size)
      else -> while (next == index) next = rng.nextInt(getFrameIndices().size)
    }
    // next never equals index, so the comparison alone decides the direction.
    val newDir = if (next > index) 2 else 1
    // A direction change first waits for the tail (1030) and the head (1031). It then queues TURN,
    // whose argument is computed by the same formula state 1000 compares against direction.
    if (newDir != direction) {
      queueCommand(1030)
      queueCommand(1031)
      addCommand(1000, (NumberUtil.sign(newDir) + 1) / 2)
    }
    // Outcome 0 has no branch, so for that pick only the move at the end is queued. Every other
    // branch first queues WAIT_HEAD so the current head layer can finish.
    when (WeightedPicker(
      arrayOf(
        Pair(2f, 0),
        Pair(1f, 1),
        Pair(1.5f, 2),
        Pair(0.75f, 3),
        Pair(0.5f, 4),
        Pair(0.5f, 5),
        Pair(1f, 6),
        Pair(1f, 7),
        Pair(1.5f, 8)
      )
    ).pick()) {
      // SIT, then command 4 with a random argument from 100 up to but not including 5000, then
      // SCRATCHING, then command 4 again.
      1 -> {
        queueCommand(1031)
        addCommand(1009, 0)
        addCommand(4, rng.nextInt(100, 5000))
        addCommand(1010, 0)
        addCommand(4, rng.nextInt(100, 4000))
      }
      // SIT followed by LIE_DOWN, with a longer second command 4 argument drawn from 5000 up to
      // but not including 15000.
      2 -> {
        queueCommand(1031)
        addCommand(1009, 0)
        addCommand(4, rng.nextInt(100, 3000))
        addCommand(1018, 0)
        addCommand(4, rng.nextInt(5000, 15000))
      }
      // Digs with one of the two variants, or with both in order.
      3 -> {
        queueCommand(1031)
        when (rng.nextInt(3)) {
          0 -> addCommand(1015, 0)
          1 -> addCommand(1016, 0)
          2 -> {
            addCommand(1015, 0)
            addCommand(1016, 0)
          }
        }
      }
      // SIT, then HOWLS, each followed by command 4 with a random argument.
      4 -> {
        queueCommand(1031)
        addCommand(1009, 0)
        addCommand(4, rng.nextInt(100, 5000))
        addCommand(1017, 0)
        addCommand(4, rng.nextInt(100, 4000))
      }
      5 -> {
        queueCommand(1031)
        addCommand(1022, 0)
      }
      6 -> {
        queueCommand(1031)
        queueCommand(1024)
      }
      7 -> {
        queueCommand(1031)
        addCommand(1023, 0)
      }
      // Only SIT, followed by command 4 with an argument between 5000 and 8000.
      8 -> {
        queueCommand(1031)
        addCommand(1009, 0)
        addCommand(4, rng.nextInt(5000, 8000))
      }
    }
    // The move to the chosen node is queued after the activity, so the dog acts first and moves
    // afterwards.
    addCommand(1, getFrameIndices()[next])
    return Pair(next, newDir)
  }

  /**
   * Only the fourth value of the slot colour transform follows alpha. The other multipliers stay
   * at 1 and the offsets at 0.
   */
  private fun setStickAlpha(alpha: Float) {
    stickAlpha = alpha
    spineObject.setSlotColorTransform("Stick/stick", floatArrayOf(1f, 1f, 1f, stickAlpha, 0f, 0f, 0f, 0f))
  }

  /**
   * Plays the animation on track 0 and adds its track duration to the running total. A null entry
   * adds 0. The entrance states call it several times in a row to learn the length of the whole
   * queued sequence.
   */
  private fun addRunDuration(name: String) {
    val entry = playAnimation(0, name, false, true)
    totalRunDuration += entry?.trackDuration ?: 0f
  }

  /**
   * Queues JUMP (1007) after command 4, then a series of low-numbered commands, then STAY (1026)
   * and PUT_STICK (1027). startThrowOver ends with the same tail but has no JUMP.
   */
  fun startJump() {
    if (isDebugEnabled && DebugFlags.enabled) Log.debug("===${actor.name}.fetchGameJump()")
    addCommand(4, 1500)
    queueCommand(1007)
    addCommand(12, -70)
    addCommand(13, -3)
    addCommand(16, 1)
    addCommand(11, 1)
    addCommand(16, 0)
    addCommand(1026, 0)
    addCommand(1027, 0)
  }

  /**
   * Marks the fetch as active and drops any pending commands, then either places the dog at once
   * or walks it to its start, and finally queues SIT.
   */
  fun startFetchGame(state: Int) {
    if (isDebugEnabled && DebugFlags.enabled) Log.debug("===${actor.name}.fetchGameStart()")
    fetchActive = true
    commands.clear()
    // Bit 0 of state selects an instant reset. The dog is placed at route node 0, its animation
    // tracks and skeleton pose are cleared, and it faces direction 2.
    if ((state and 1).toUInt() != 0u) {
      val node = routeGraph.getNode(0)
      val pos = node.position
      actor.setWorldX(pos.values[0])
      actor.setWorldZ(pos.values[1])
      spineObject.state.clearTracks()
      spineObject.state.setEmptyAnimations(0f)
      spineObject.skeleton.setToSetupPose()
      setDirection(2)
      stopMovement()
    } else {
      // Without bit 0, the dog reaches the start by moving: START_RUN, a TURN with argument 1, and
      // command 1 to node 0.
      queueCommand(1006)
      addCommand(14, 5)
      addCommand(1000, 1)
      queueCommand(8)
      addCommand(1, 0)
    }
    // SIT is queued and enterState(3) is called, so the queued commands start running.
    queueCommand(1009)
    enterState(3)
  }

  /**
   * Disables the head layer, waits for the tail and head, does TURN_WALK2RUN and moves to node 23,
   * stops running, then moves to node 5 and takes the stick. After that it re-enables the head,
   * turns back, returns to node 23 and finishes with the same command tail as startJump.
   */
  fun startThrowOver() {
    if (isDebugEnabled && DebugFlags.enabled) Log.debug("===${actor.name}.fetchGameThrowOverStart()")
    addCommand(4, 750)
    addCommand(1032, 0)
    addCommand(1030, 0)
    addCommand(1031, 0)
    addCommand(1029, 0)
    addCommand(1, 23)
    addCommand(1005, 0)
    addCommand(1, 5)
    queueCommand(1028)
    addCommand(1032, 1)
    addCommand(1029, 1)
    addCommand(1, 23)
    addCommand(12, -70)
    addCommand(13, -3)
    addCommand(16, 1)
    addCommand(11, 1)
    addCommand(16, 0)
    addCommand(1026, 0)
    addCommand(1027, 0)
  }

  /**
   * Layer selection runs only when track 0 actually received a new entry. Its own calls for track
   * 1 re-enter this method with track other than 0, so they do not recurse into the selection
   * again.
   */
  override fun playTrackAnimation(track: Int, name: String, loop: Boolean, oneShot: Boolean, instant: Boolean): SpineTrackEntry? {
    val existingEntry = trackEntries[0]
    val result = super.playTrackAnimation(track, name, loop, oneShot, instant)
    if (track == 0 && existingEntry != trackEntries[0]) {
      // Pairs of (tail animation, time scale). Outside a fetch, the happy tail plays at a random
      // scale from 0.4 up to 0.6, while the other tails play at 1.
      val tail = when {
        fetchActive -> Pair("idle/tail_happy", 1f)
        else -> listOf(
          Pair("idle/tail_1", 1f),
          Pair("idle/tail_2", 1f),
          Pair("idle/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
        ).random(Random)
      }
      // Pairs of (head animation, loop flag). The stick head takes precedence over both lists and
      // is the only head that loops.
      val head = when {
        stickAlpha > 0.5f -> Pair("idle/head_stick", true)
        fetchActive -> listOf(
          "idle/head_2" to false,
          "idle/head_barks" to false,
          "idle/head_breath" to false
        ).random(Random)
        else -> listOf(
          "idle/head_1" to false,
          "idle/head_2" to false,
          "idle/head_3" to false,
          "idle/head_4" to false,
          "idle/head_5" to false,
          "idle/head_back_7" to false,
          "idle/head_back_8" to false,
          "idle/head_barks" to false,
          "idle/head_breath" to false
        ).random(Random)
      }
      when {
        // Walking, running or staying: loops the tail and plays the head unless headAllowed is
        // false, in which case the head track stops over 0.1 s. The tail's time scale is then
        // applied to track 1.
        trackAnimations[0] in setOf("walk/default", "run/default", "walk/stay") -> {
          playTrackAnimation(1, tail.first, true, false, instant)
          if (headAllowed) playAnimation(2, head.first, head.second, false)
          else stopTrack(2, 0.1f)
          trackEntries[1]?.timeScale = tail.second
        }
        // Run start and end leave the tail alone and add a head only while the stick is visible.
        trackAnimations[0] in setOf("run/start", "run/end") -> {
          if (stickAlpha > 0.5f) playAnimation(2, head.first, head.second, false)
        }
        // Idle bodies keep a tail but fade the head out over 0.3 s, so the body's own head motion
        // shows.
        trackAnimations[0].startsWith("idle/") -> {
          playTrackAnimation(1, tail.first, true, false, instant)
          stopTrack(2, 0.3f)
          trackEntries[1]?.timeScale = tail.second
        }
        // The jump stops the tail and plays the jump head layer once.
        trackAnimations[0] == animations[0] -> {
          stopTrack(1, 0.2f)
          playAnimation(2, animations[1], false, false)
        }
        // Turns stop the tail and fade the head. The run turn fades both tracks.
        trackAnimations[0].startsWith("walk/turn") -> {
          stopTrack(1, 0.35f)
          fadeOutTrack(2)
        }
        trackAnimations[0] == "run/turn" -> {
          fadeOutTrack(1)
          fadeOutTrack(2)
        }
        else -> fadeOutTrack(2)
      }
    }
    return result
  }

  fun getCatchController() = catchController

  fun isFetchActive() = fetchActive

  fun getMode() = mode

  /**
   * Both jump animations always use a track scale of 1, whatever the base class would choose.
   */
  override fun getTrackScale(track: Int, name: String) = if (name == animations[0] || name == animations[1]) 1f else super.getTrackScale(track, name)

  /**
   * Returns the ground speed implied by the animation on track 0, and 0 when there is none.
   * Example for the jump: at a track time of 0.5 out of a duration of 2 the fraction is 0.25,
   * which is below the threshold, so the result is runSpeed (220) times track 0's time scale.
   */
  override fun getAnimationSpeed(): Float {
    val current = spineObject.state.getCurrent(0) ?: return 0f
    val animationName = current.animationName ?: return 0f
    return when (animationName) {
      "idle/shakes_off" -> {
        // shakes_off stands still until 82% of its track time has passed, then moves at walkSpeed.
        if (current.trackTime / current.trackDuration > 0.82f) walkSpeed
        else 0f
      }
      "run/end" -> walkSpeed
      "idle/sniffing" -> walkSpeed * 0.8f
      "walk/stay" -> 0f
      animations[0] -> {
        val fraction = current.trackTime / current.trackDuration
        // checkNotNull throws if trackEntries[0] is null while the spine state still reports a
        // current entry on track 0.
        val timeScale = checkNotNull(trackEntries[0]).timeScale
        (if (fraction < 0.36363637f) runSpeed else walkSpeed) * timeScale
      }
      "entrance_script/start_run",
      "entrance_script/run",
      "entrance_script/end_run",
      "entrance_script/walking" -> 40f
      "entrance_script/turn_walking_start" -> 40f * (1f - current.trackTime / current.trackDuration)
      else -> super.getAnimationSpeed()
    }
  }

  /**
   * States below 1000 go to the base class. For its own states it records the previous state,
   * stores state and arg, and clears stickHeld before starting the matching animation.
   */
  override fun setState2(state: Int, arg: Int) {
    if (isDebugEnabled && DebugFlags.enabled) Log.debug("===${actor.name}.setState(${describeState(state)}, $arg)")
    if (state < 1000) super.setState2(state, arg)
    else {
      // Read before stateRaw is overwritten. States 1030 and 1031 store it in stateArg, and
      // onUpdate's stateArg != 0 test then decides whether they wait.
      val oldState = state2
      stateRaw = state
      stateArg = arg
      stickHeld = false
      when (state2) {
        1000 -> {
          // When arg already matches the facing derived from direction, no turn is needed and the
          // actor returns to state 3. Otherwise "$action/turn" plays, for example "run/turn" while
          // action is "run".
          if (arg == (NumberUtil.sign(direction) + 1) / 2) enterState(3)
          else playAnimation(0, "$action/turn", false)
        }
        1005 -> {
          switchToWalk()
          playAnimation(0, "run/end", false, true)
        }
        1006 -> {
          switchToRun()
          playAnimation(0, "run/start", false, false)
        }
        1007 -> {
          // Starts the jump, hides the stick and records the take-off position. It sets stickHeld
          // after the clearing in setState2, so the onCatch call made when the track finishes can
          // dispatch.
          playAnimation(0, animations[0], false, true)
          setStickAlpha(0f)
          startPosition = currentPosition
          stickHeld = true
        }
        1009 -> playAnimation(0, "idle/seat_start", false, true)
        1010 -> playAnimation(0, "idle/scratching_behind_the_ear", false, true)
        1030 -> {
          // Gives the tail 300 ms: the tail track stops over 0.3 s, and onUpdate counts the same
          // timer down.
          stateTimer = 300L
          stopTrack(1, stateTimer * 0.001f)
          stateArg = oldState
        }
        1031 -> {
          val entry = trackEntries[2]
          // While the head track is still playing, it is sped up threefold and the state waits.
          // Otherwise the head stops at once and the actor returns to state 3.
          if (entry != null && !entry.isComplete) {
            trackEntries[2]?.timeScale = 3f
            stateArg = oldState
          } else {
            stopTrack(2, 0f)
            enterState(3)
          }
        }
        1014 -> {
          setVelocity(PositionHolder(0f))
          playAnimation(0, "idle/be_friends", false, true)
        }
        1008 -> playAnimation(0, "idle/peeing", false, true)
        1027 -> {
          playAnimation(0, "walk/stay", false, false)
          playAnimation(2, "idle/head_stick_down", false, false)
        }
        1011 -> {
          setVelocity(PositionHolder(0f))
          playAnimation(0, "idle/getting_up", false, true)
        }
        1018 -> {
          setVelocity(PositionHolder(0f))
          playAnimation(0, "idle/lie_down", false, true)
        }
        1017 -> {
          setVelocity(PositionHolder(0f))
          playAnimation(0, "idle/howls", false, true)
        }
        1015 -> playAnimation(0, "idle/digs", false, true)
        1016 -> playAnimation(0, "idle/digs_active", false, true)
        1022 -> playAnimation(0, "idle/barks", false, true)
        1023 -> playAnimation(0, "idle/shakes_off", false, true)
        1024 -> playAnimation(0, "idle/sniffing", false, true)
        1003 -> {
          // Resets the counters and adds the duration of one animation. onUpdate waits until
          // runElapsed, scaled by animationTimeScale, covers that duration.
          totalRunDuration = 0f
          runElapsed = 0f
          addRunDuration("entrance_script/turn_walking_passive_movement")
        }
        1029 -> {
          if (arg == (NumberUtil.sign(direction) + 1) / 2) enterState(3)
          else {
            switchToRun()
            playAnimation(0, "walk/turn_walk_run_walk", false)
          }
        }
        1004 -> {
          totalRunDuration = 0f
          runElapsed = 0f
          // Records the current world X/Z in image space as the start of the curve that onUpdate
          // draws towards node 0.
          startPosition = toImageSpace(Vector2(actor.getWorldX(), actor.getWorldZ()))
          addRunDuration("entrance_script/turn_walking_end")
          addRunDuration("entrance_script/turn_start_run_profile")
        }
        1032 -> {
          headAllowed = arg != 0
          enterState(3)
        }
        1002 -> {
          // Entrance from the left. The dog is placed at node 10 facing direction 2, made visible,
          // and given the whole queued sequence on track 0.
          val node = routeGraph.getNode(10)
          val pos = node.position
          actor.setWorldX(pos.values[0])
          actor.setWorldZ(pos.values[1])
          setDirection(2)
          stopMovement()
          action = "run"
          currentSpeed = runSpeed
          spineObject.alpha = 1f
          totalRunDuration = 0f
          runElapsed = 0f
          addRunDuration("entrance_script/start_run")
          repeat(4) { addRunDuration("entrance_script/run") }
          addRunDuration("entrance_script/end_run")
          repeat(8) { addRunDuration("entrance_script/walking") }
          addRunDuration("entrance_script/turn_walking_start")
          startPosition = toImageSpace(routeGraph.getNode(10).position)
          val offset = toImageSpace(leftBound)
          val runVelocity = velocity
          // Constant velocity that covers the whole entrance path in the time of the queued animations
          val step = offset.minus(startPosition).div(totalRunDuration / animationTimeScale)
          // Example: an image-space displacement of 400 with a total of 8 s at animationTimeScale
          // 1 gives 50 per second. Image y goes into the third velocity component.
          runVelocity.values[0] = step.values[0]
          runVelocity.values[2] = step.values[1]
        }
        1020 -> {
          // Mirror of state 1002: it starts at node 11 shifted left in X, faces direction 1,
          // queues five run loops, and heads for rightBound.
          val pos = routeGraph.getNode(11).position.minus(Vector2(213.28125f, 0f))
          actor.setWorldX(pos.values[0])
          actor.setWorldZ(pos.values[1])
          setDirection(1)
          stopMovement()
          action = "run"
          currentSpeed = runSpeed
          spineObject.alpha = 1f
          totalRunDuration = 0f
          runElapsed = 0f
          addRunDuration("entrance_script/start_run")
          repeat(5) { addRunDuration("entrance_script/run") }
          addRunDuration("entrance_script/end_run")
          repeat(8) { addRunDuration("entrance_script/walking") }
          addRunDuration("entrance_script/turn_walking_start")
          startPosition = toImageSpace(pos)
          val offset = toImageSpace(rightBound)
          val runVelocity = velocity
          val step = offset.minus(startPosition).div(totalRunDuration / animationTimeScale)
          runVelocity.values[0] = step.values[0]
          runVelocity.values[2] = step.values[1]
        }
        1021 -> {
          totalRunDuration = 0f
          runElapsed = 0f
          startPosition = toImageSpace(Vector2(actor.getWorldX(), actor.getWorldZ()))
          addRunDuration("entrance_script/turn_walking_end")
          addRunDuration("entrance_script/turn_start_run_profile")
        }
        // STAY and TAKE_STICK both keep the body on "walk/stay". TAKE_STICK also re-arms stickHeld
        // and plays the stick head on track 2.
        1026 -> playAnimation(0, "walk/stay", false, false)
        1028 -> {
          stickHeld = true
          playAnimation(0, "walk/stay", false, false)
          playAnimation(2, animations[2], false, false)
        }
        1019 -> playAnimation(0, "idle/walking_on_hind_legs", false, true)
      }
    }
  }

  /**
   * The first matching rule wins, so order matters. For example, cur "idle/seat" with the jump as
   * next gets 0.5 before the general idle-to-jump rule (0.3) is reached. Likewise, the jump head
   * going to "idle/head_stick" gets 0.2 rather than the 0.0 rule below.
   */
  override fun getMixDuration(cur: String, next: String): Float {
    return when {
      cur == "walk/stay" && next.startsWith("walk/turn") -> 0.3f
      cur == "walk/default" && next.startsWith("walk/turn") -> 0.1f
      cur == "run/default" && next == "run/turn" -> 0.1f
      cur == "run/start" && next == "run/default" -> 0.2f
      cur == "run/default" && next == "run/end" -> 0.25f
      cur == "run/end" && next == "walk/stay" -> 0.25f
      cur == "run/default" && next == "walk/default" -> 0.25f
      cur == "walk/default" && next.startsWith("walk/stay") -> 0.3f
      cur == "walk/stay" && next.startsWith("walk/default") -> 0.6f
      cur == "idle/sniffing" && next == "walk/default" -> 0.1f
      cur == animations[1] && next == "idle/head_stick" -> 0.2f
      next == animations[1] -> 0.3f
      cur == "idle/seat" && next == animations[0] -> 0.5f
      cur.startsWith("idle/") && next == animations[0] -> 0.3f
      cur.startsWith("idle/") && next == "run/start" -> 0.3f
      cur.startsWith("idle/") && next == "walk/default" -> 0.7f
      cur == animations[0] && next == "run/end" -> 0.2f
      next.startsWith("idle/head_stick") -> 0.0f
      next.startsWith("idle/tail_") || next.startsWith("idle/head_") -> 0.5f
      else -> super.getMixDuration(cur, next)
    }
  }

  /**
   * Tells the dog script that the actor is leaving, but only while a fetch is active and the
   * script can be found.
   */
  override fun hideActor() {
    super.hideActor()
    val script = getDogCreature()
    if (fetchActive && script != null) script.setLeaving(true)
  }

  override fun onActivate() {
    // Starts invisible. The entrance states 1002 and 1020 set alpha to 1 themselves.
    spineObject.alpha = 0f
    addSlotAttachment(
      "Stick/stick", "Stick/stick", 0f, DogCreature.SCALE_RANGE.values[1] / actor.getScale(), -20f,
      0f, 0f, 0f, 0f, 0f, true, "stick"
    )
    // Without a container the method returns here, so the stick stays at its current alpha and
    // super.onActivate is not called.
    val cont = container ?: return
    when (mode) {
      // Mode 0 is the scripted left entrance and mode 1 the right one. Each chains the start
      // state, the timed wait (1003) and the curve to the start node.
      0 -> {
        addCommand(1002, 0)
        addCommand(1003, 0)
        addCommand(1004, 0)
      }
      1 -> {
        addCommand(1020, 0)
        addCommand(1003, 0)
        addCommand(1021, 0)
        addCommand(1, 5)
        addCommand(1000, 1)
      }
      2 -> {
        // Modes 2 to 4 place the dog at the Z of a route node and just beyond a screen edge. The
        // edge point is converted into container space and pushed 100 units further out, then
        // clamped so the dog does not start inside the start node.
        val rightCorner = Point(landscapeView.getStage().renderer.getWidth(), 0f)
        val startNode = routeGraph.getNode(0).position
        actor.setWorldZ(routeGraph.getNode(24).position.values[1])
        actor.setScreenX(cont.globalToLocal(rightCorner, rightCorner).x)
        actor.setWorldX(actor.getWorldX() + 100f)
        actor.setWorldX(max(actor.getWorldX(), startNode.values[0]))
        setDirection(1)
        stopMovement()
        action = "run"
        currentSpeed = runSpeed
        addCommand(1, 5)
        addCommand(1000, 1)
      }
      3 -> {
        val leftCorner = Point(0f, 0f)
        val startNode = routeGraph.getNode(1).position
        actor.setWorldZ(routeGraph.getNode(24).position.values[1])
        actor.setScreenX(cont.globalToLocal(leftCorner, leftCorner).x)
        actor.setWorldX(actor.getWorldX() - 100f)
        actor.setWorldX(min(actor.getWorldX(), startNode.values[0]))
        setDirection(2)
        stopMovement()
        action = "run"
        currentSpeed = runSpeed
        // Mode 3 enters from the left facing direction 2. It first visits the last node, turns,
        // then goes to the first node and turns again.
        addCommand(1, getFrameIndices().last())
        addCommand(1000, 0)
        addCommand(1, getFrameIndices().first())
        addCommand(1000, 1)
      }
      4 -> {
        // flipped is set before any getFrameIndices call in this branch, so the lookups below use
        // the flipped table.
        flipped = true
        val rightCorner = Point(landscapeView.getStage().renderer.getWidth(), 0f)
        val startNode = routeGraph.getNode(getFrameIndices()[1]).position
        actor.setWorldZ(routeGraph.getNode(getFrameIndices()[4]).position.values[1])
        actor.setScreenX(cont.globalToLocal(rightCorner, rightCorner).x)
        actor.setWorldX(actor.getWorldX() + 100f)
        actor.setWorldX(max(actor.getWorldX(), startNode.values[0]))
        setDirection(1)
        stopMovement()
        action = "run"
        currentSpeed = runSpeed
        addCommand(1, getFrameIndices()[0])
        addCommand(1000, 1)
      }
    }
    // Hides the stick before the base activation runs.
    setStickAlpha(0f)
    super.onActivate()
  }

  override fun onUpdate(d: Long) {
    super.onUpdate(d)
    // dt is in seconds and clamped: a 250 ms frame gives 0.1, not 0.25.
    val dt = min(d * 0.001f, 0.1f)
    when (state2) {
      // Idle state 3 is handed to the base class every frame.
      3 -> super.setState2(3, 0)
      1000, 1029 -> {
        // During a fetch, TURN pulls Z towards the dog. ratio is dist / 100 clamped to 0..1, so a
        // dog 50 units away leaves Z halfway to the target, while 100 or more units leaves it
        // unchanged.
        if (state2 == 1000 && fetchActive) {
          val script = getDogCreature()
          if (script != null) {
            val dist = abs(actor.getWorldX() - script.actor.getWorldX())
            val ratio = (dist / 100f).coerceIn(0f, 1f)
            val targetZ = script.actor.getWorldZ() + (6f * trackProgress + -3f)
            actor.setWorldZ(targetZ + (actor.getWorldZ() - targetZ) * ratio)
          }
        }
        // The condition is also true when no entry exists. The dog then faces the other way with a
        // quarter of currentSpeed along X and returns to state 3.
        if (trackEntries[0]?.isComplete != false) {
          setDirection(NumberUtil.oppositeDirection(direction))
          setVelocity(PositionHolder(currentSpeed * 0.25f * NumberUtil.sign(direction), 0f, 0f))
          stopMovement()
          enterState(3)
        }
      }
      1002 -> {
        // Steps a fixed distance per frame towards leftBound at the current animation speed. The
        // return keeps the state active until track 0 completes.
        val dir = leftBound.minus(currentPosition).apply { setLength(1f) }
        val delta = dir.times(dt * getAnimationSpeed())
        actor.setWorldX(actor.getWorldX() + delta.values[0])
        actor.setWorldZ(actor.getWorldZ() + delta.values[1])
        val entry = trackEntries[0]
        if (entry != null && !entry.isComplete) return
        enterState(3)
      }
      1003 -> {
        runElapsed += dt
        // Example: 1.5 s elapsed at animationTimeScale 2 over a total of 6 gives a ratio of 0.5.
        val ratio = (runElapsed * animationTimeScale / totalRunDuration).coerceIn(0f, 1f)
        if (ratio >= 1f) enterState(3)
      }
      1004 -> {
        runElapsed += dt
        val ratio = (runElapsed * animationTimeScale / totalRunDuration).coerceIn(0f, 1f)
        val offset = toImageSpace(routeGraph.getNode(0).position)
        // X eases with ratio^1.9 and Y with ratio^2, so the path curves. At a ratio of 0.5, X has
        // covered about 0.268 of its way and Y 0.25.
        val x = startPosition.values[0] + (offset.values[0] - startPosition.values[0]) * ratio.pow(1.9f)
        val y = startPosition.values[1] + (offset.values[1] - startPosition.values[1]) * (ratio * ratio)
        val world = toWorldSpace(Vector2(x, y))
        val pos = Vector2(world.values[0], world.values[2])
        actor.setWorldX(pos.values[0])
        actor.setWorldZ(pos.values[1])
        // On arrival the dog faces direction 2 and keeps moving at 140 along X.
        if (ratio >= 1f) {
          enterState(3)
          setDirection(2)
          setVelocity(PositionHolder(140f, 0f, 0f))
        }
      }
      // These states hold until their track 0 animation finishes.
      1005, 1006, 1008, 1009, 1010, 1011 -> holdTrack(0, dt)
      // The jump calls onCatch when track 0 finishes, which dispatches only if stickHeld is still
      // set.
      1007 -> playAndWait(0, dt) { onCatch() }
      1014, 1015, 1016, 1017, 1018, 1019, 1022, 1023, 1024 -> holdTrack(0, dt)
      1020 -> {
        val dir = rightBound.minus(currentPosition).apply { setLength(1f) }
        val delta = dir.times(dt * getAnimationSpeed())
        actor.setWorldX(actor.getWorldX() + delta.values[0])
        actor.setWorldZ(actor.getWorldZ() + delta.values[1])
        val entry = trackEntries[0]
        if (entry != null && !entry.isComplete) return
        enterState(3)
      }
      // Mirror of state 1004 towards node 23, ending facing direction 1 with X velocity -140.
      1021 -> {
        runElapsed += dt
        val ratio = (runElapsed * animationTimeScale / totalRunDuration).coerceIn(0f, 1f)
        val offset = toImageSpace(routeGraph.getNode(23).position)
        val x = startPosition.values[0] + (offset.values[0] - startPosition.values[0]) * ratio.pow(1.9f)
        val y = startPosition.values[1] + (offset.values[1] - startPosition.values[1]) * (ratio * ratio)
        val world = toWorldSpace(Vector2(x, y))
        val pos = Vector2(world.values[0], world.values[2])
        actor.setWorldX(pos.values[0])
        actor.setWorldZ(pos.values[1])
        if (ratio >= 1f) {
          enterState(3)
          setDirection(1)
          setVelocity(PositionHolder(-140f, 0f, 0f))
        }
      }
      1026 -> holdTrack(0, dt)
      1027 -> {
        val entry = trackEntries[2]
        entry?.apply {
          // progress is the fractional part of the head track's time ratio, clamped to 0..1. Once
          // the track finishes, the stick is hidden.
          val progress = (trackTime / trackDuration % 1f).coerceIn(0f, 1f)
          setStickAlpha(MathUtil.smoothStep(progress, 0.55f, 0.45f))
        }
        playAndWait(2, dt) { setStickAlpha(0f) }
      }
      1028 -> {
        val entry = trackEntries[2]
        val stick = getStickActor()
        if (entry != null && stickHeld && stick != null) {
          // Pull the stick towards the mouth with exponential smoothing
          val stickX = stick.getWorldX()
          val holdX = actor.getWorldX() + DogCreature.STICK_OFFSET.values[0]
          // The factor exp(-dt) keeps that share of the remaining gap. With dt 0.1, about 90.5% of
          // the distance is left after the frame.
          val blend = -dt * 1f
          stick.setWorldX(holdX + (stickX - holdX) * exp(blend))
          val stickY = stick.getWorldY()
          val holdY = actor.getWorldY() + DogCreature.STICK_OFFSET.values[1]
          stick.setWorldY(holdY + (stickY - holdY) * exp(blend))
          stick.setWorldZ(actor.getWorldZ())
          val progress = entry.trackTime / entry.trackDuration % 1f
          setStickAlpha(MathUtil.smoothStep(progress, 0.45f, 0.51666665f))
          // A catch happens when the stick is almost fully visible or, failing that, when the head
          // track ends. Because onCatch clears stickHeld, the second trigger does nothing.
          if (stickAlpha > 0.9999f) onCatch()
        }
        playAndWait(2, dt) { onCatch() }
      }
      1030 -> {
        if (stateArg != 0) {
          waitUntil(dt) {
            // At most 50 is subtracted per frame whatever d is. The 300 set in setState2 therefore
            // needs at least six frames.
            stateTimer = stateTimer - min(50L, d)
            stateTimer <= 0L
          }
        } else enterState(3)
      }
      1031 -> {
        // Waits for the head track and then stops it, but only when stateArg is non-zero.
        if (stateArg != 0) playAndWait(2, dt) { stopTrack(2, 0f) }
        else enterState(3)
      }
    }
  }

  /**
   * Builds the idle routine when no fetch is active: it stops a run, then makes 5 to 9 random
   * moves that start from index 1 in direction 2. The routine ends with START_RUN and an exit
   * move, followed by command 5.
   */
  override fun refillCommands() {
    if (fetchActive) return
    if (action == "run") addCommand(1005, 0)
    val numActions = random.nextInt(5, 10)
    var currentIndex = 1
    var currentDir = 2
    repeat(numActions) {
      val selection = chooseNextIdle(currentIndex, currentDir, random)
      currentIndex = selection.first
      currentDir = selection.second
    }
    if (flipped) {
      // In the flipped layout, a dog still heading towards lower indices turns first, then runs to
      // node 32.
      if (currentDir == 1) addCommand(1000, 1)
      addCommand(1006, 0)
      addCommand(1, 32)
    } else {
      addCommand(1006, 0)
      if (currentDir == 2) {
        // The exit runs to the end node on the current side first, then on to node 22 or node 24.
        if (currentIndex < 4) addCommand(1, getFrameIndices()[4])
        addCommand(1, 22)
      } else {
        if (currentIndex > 0) addCommand(1, getFrameIndices()[0])
        addCommand(1, 24)
      }
    }
    addCommand(5, 0)
  }

  /**
   * These names appear only in the debug log written by setState2.
   */
  override fun describeState(state: Int) = when (state) {
    1000 -> "TURN"
    1002 -> "START1"
    1003 -> "START2"
    1004 -> "START3"
    1005 -> "STOP_RUN"
    1006 -> "START_RUN"
    1007 -> "JUMP"
    1008 -> "PEEING"
    1009 -> "SIT"
    1010 -> "SCRATCHING"
    1011 -> "GETUP"
    1014 -> "FRIENDS"
    1015 -> "DIGS1"
    1016 -> "DIGS2"
    1017 -> "HOWLS"
    1018 -> "LIE_DOWN"
    1019 -> "WALKING_ON_LEGS"
    1020 -> "START1R"
    1021 -> "START3R"
    1022 -> "BARKS"
    1023 -> "SHAKES"
    1024 -> "SNIFF"
    1026 -> "STAY"
    1027 -> "PUT_STICK"
    1028 -> "TAKE_STICK"
    1029 -> "TURN_WALK2RUN"
    1030 -> "WAIT_TAIL"
    1031 -> "WAIT_HEAD"
    1032 -> "ALLOW_HEAD"
    else -> super.describeState(state)
  }

  /**
   * Fires the catch signal once per armed stickHeld and shows the stick fully.
   */
  fun onCatch() {
    if (isDebugEnabled && DebugFlags.enabled) Log.debug("===${actor.name}.fetchGameCatch()")
    if (stickHeld) {
      catchController.dispatch()
      stickHeld = false
      setStickAlpha(1f)
    }
  }

  fun onFetchEnd() {
    if (isDebugEnabled && DebugFlags.enabled) Log.debug("===${actor.name}.fetchGameEnd()")
    // A second call does nothing. The first call ends the fetch, hides the stick and drops the
    // pending commands.
    if (!fetchActive) return
    fetchActive = false
    setStickAlpha(0f)
    commands.clear()
  }

  fun goToInitialPosition() {
    if (isDebugEnabled && DebugFlags.enabled) Log.debug("===${actor.name}.fetchGameGoToInitialPosition()")
    // Disables the head, takes one of two routes chosen by tossPlan, then walks to node 5, turns,
    // stops running, returns to node 0, sits and re-enables the head.
    addCommand(1032, 0)
    if (tossPlan.nextBoolean()) {
      addCommand(12, 0)
      addCommand(13, -3)
      addCommand(11, 1)
      queueCommand(1030)
      queueCommand(1031)
      addCommand(1000, 0)
      queueCommand(1006)
    } else {
      addCommand(1030, 0)
      addCommand(1031, 0)
      addCommand(1029, 0)
    }
    addCommand(1, 5)
    addCommand(1030, 0)
    addCommand(1031, 0)
    addCommand(1000, 1)
    addCommand(1005, 0)
    addCommand(1, 0)
    addCommand(1009, 0)
    addCommand(1032, 1)
  }

  companion object
}
