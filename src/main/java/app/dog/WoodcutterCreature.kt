/*
 * Sets up a woodcutter actor whose whole visit is queued as commands in onActivate: it enters,
 * walks to node 35, runs a mood-driven series of chop, fail, idle and sweat states, collects
 * firewood, walks back and leaves. setState handles every state from 2000 up by starting one
 * animation on track 0, and onUpdate moves those states along by waiting for that track to finish.
 * On each update, chopSpeed is recomputed from WoodcutterMood and getTrackScale applies it to the
 * chop animations. Rain drops the chop commands still queued, and refillCommands adds nothing, so
 * the visit ends once the queue is empty.
 */
package app.dog

import app.spine.ActorModel
import app.spine.ActorBuilder
import app.math.Vector2
import app.debug.DebugFlags
import core.Feedback
import app.debug.Log
import rs.lib.mp.spine.SpineObject
import kotlin.math.sqrt
import kotlin.random.Random

class WoodcutterCreature(
  behavior: AnimalBehavior?,
  obj: ActorModel,
  private val mood: WoodcutterMood,
  variant: Int = 0
) : GrandpaActor(
  Companion,
  behavior,
  obj,
  variant
) {
  /**
   * State 2007 uses its argument as an index into this array: 0 plays the start, 1 the finish, 2
   * the sweat animation.
   */
  private val walkAnims: Array<String> = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")
  /**
   * Playback scale for the chop animations, set in every onUpdate to 0.8 plus 0.4 times the mood
   * scale; a mood scale of 0.5 gives 1.0.
   */
  private var chopSpeed: Float = 1f

  init {
    setTurnMode(1)
    // Queued chop, fail and idle commands are dropped, while the sweat, finish, collect and
    // walk-back commands stay queued.
    rainEvent.add { clearChopEvents() }
  }

  companion object {}

  private fun clearChopEvents() {
    // Matches on the command id, which is the first element of each queued pair.
    commandQueue.removeAll { listOf(2004, 2005, 2003, 2006).contains(it.first) }
  }

  override fun onPrepare() {
    super.onPrepare()
    val builder = ActorBuilder(landscapeView.getLandscape(), SpineObject(landscapeView.getRenderer()))
    builder.setStore("grandpa")
    builder.setModel("grandpa")
    builder.setSkeletons(arrayOf("firewood.skel"))
    builder.animationName = "animation"
    // A separate firewood actor is built hidden and is only added to the village container once it
    // is ready, if the village view still exists and is not disposed.
    val firewood = ActorModel(landscapeView, builder)
    firewood.setVisible(false)
    firewood.name = "firewood"
    firewood.setScale(1f)
    firewood.whenReady {
      val villageView = this.villageView ?: return@whenReady
      if (villageView.isDisposed) return@whenReady
      villageView.getContainer()?.addChild(firewood)
    }
    // Loading starts after the whenReady callback is registered.
    firewood.load()
  }

  override fun getRotationAnimation(walkAnim: String, default: Boolean): String? {
    // The finish and collect animations always use the fixed rotation animation instead of the
    // base class choice.
    return if (walkAnim != "woodcutter/choop_wood_finish" && walkAnim != "woodcutter/choop_wood_collect")
      super.getRotationAnimation(walkAnim, default)
    else
      "rotation/rotation"
  }

  override fun getTrackScale(i: Int, name: String): Float {
    return when (name) {
      "woodcutter/choop_wood_collect",
      "woodcutter/choop_wood_fail",
      "woodcutter/choop_wood" -> chopSpeed
      else -> super.getTrackScale(i, name)
    }
  }

  override fun setState(st: Int, arg: Int) {
    if (DebugFlags.isDebug && isDebugEnabled) {
      Log.debug("===" + actor.name + ".setState(" + describeState(st) + ", " + arg +")")
    }
    // States below 2000 are passed to the base class unchanged; state and stateArg are stored
    // before the switch because state 2007 reads stateArg.
    if (st < 2000) {
      super.setState(st, arg)
      return
    }

    state = st
    stateArg = arg
    when (st) {
      2002 -> {
        playTrackAnimation(0, "woodcutter/choop_wood_collect", false)
      }
      2003 -> {
        playTrackAnimation(0, "woodcutter/choop_wood", false)
      }
      2004 -> {
        playTrackAnimation(0, "woodcutter/choop_wood_fail", false)
      }
      2005 -> {
        playTrackAnimation(0, "woodcutter/choop_wood_fail_2", false)
      }
      2006 -> {
        playTrackAnimation(0, "woodcutter/choop_wood_idle", false)
      }
      2007 -> {
        playTrackAnimation(0, walkAnims.get(stateArg), false)
      }
    }
  }

  override fun hideActor() {
    super.hideActor()
    // Also removes any firewood item held, so a hidden woodcutter does not carry it.
    removeItem("firewood")
  }

  override fun onActivate() {
    val start = routeGraph.getNode(2).getPosition()
    // The actor starts at node 2, shifted 2 units in Z, and fully transparent.
    actor.setWorldX(start.toArray()[0])
    actor.setWorldZ(start.toArray()[1] + 2f)
    spineObject.setAlpha(0f)
    commandQueue.add(Pair(1001, 0))
    commandQueue.add(Pair(1002, 0))
    // An odd variant starts directly at node 35 with no walk in; an even one queues the walk from
    // node 2 to 35, adding command 1009 only when isTimeForFirewood reports the first morning
    // call.
    if ((getVariant() and 1) != 0) {
      val position = routeGraph.getNode(35).getPosition()
      actor.setWorldX(position.toArray()[0])
      actor.setWorldZ(position.toArray()[1])
    }
    else {
      commandQueue.add(Pair(1007, 0))
      if (mood.isTimeForFirewood()) {
        commandQueue.add(Pair(1009, 0))
      }
      queueRouteNodes(2, 35)
    }
    addCommand(2007, 0)
    // Seeded from the current time, so each activation gets a different chop sequence.
    val g = Random(Feedback.now())
    // Number of chop rounds is 18 times the mood scale, truncated, and never below 5: a scale of
    // 0.5 gives 9, and a scale of 0.2 gives 3, which is raised to 5.
    val chops = (18 * mood.getMoodScale()).toInt().coerceAtLeast(5)
    for (i in 0 until chops) {
      // nextInt(0, 5) returns 0 to 4, so each round is FAIL1 with chance 1/5, FAIL2 with 1/5, and
      // CHOP with 3/5.
      when (g.nextInt(0, 5)) {
        0 -> {
          commandQueue.add(Pair(2004, 0))
        }
        1 -> {
          commandQueue.add(Pair(2005, 0))
        }
        else -> {
          commandQueue.add(Pair(2003, 0))
          // After a chop, an IDLE pause always follows at mood stage 1 and follows a third of the
          // time at stage 2.
          if (mood.getMoodStage() == 1 || (mood.getMoodStage() == 2 && g.nextFloat() < 0.33f)) {
            commandQueue.add(Pair(2006, 0))
          }
        }
      }
      // Sweat chance is 0.5 times the square root of (1 minus the mood scale): scale 0 gives 0.5,
      // 0.75 gives 0.25 and 1 gives 0.
      val sweat = mood.getMoodScale().let { sqrt(1 - it) } * 0.5f
      if (g.nextFloat() < sweat) {
        addCommand(2007, 2)
      }
    }
    // The chop series ends with the finish animation and then COLLECT, before the walk from node
    // 35 back to node 2 and the closing commands are queued.
    addCommand(2007, 1)
    commandQueue.add(Pair(2002, 0))
    commandQueue.add(Pair(1008, 1))
    queueRouteNodes(35, 2)
    commandQueue.add(Pair(1, 2))
    addCmd(1013)
    commandQueue.add(Pair(1006, 0))
    commandQueue.add(Pair(5, 0))
    // The base activation runs only after the whole queue is built.
    super.onActivate()
  }

  override fun onUpdate(dt: Long) {
    super.onUpdate(dt)
    // Converts the millisecond delta to seconds for the track waits.
    var r = dt * 0.001f
    chopSpeed = 0.8f + mood.getMoodScale() * 0.40000004f
    when (state) {
      2002 -> playAndWait(0, r) {
        // Once the collect animation finishes, the firewood is attached to the hand.
        attachItemToHand(0, 2, "firewood", 0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
      }
      2003,
      2004,
      2005,
      2006,
      2007 -> {
        simpleStateUpdateWaitTrack(0, r)
      }
    }
  }

  /**
   * Left empty, so no commands are added after the queued visit runs out.
   */
  override fun refillCommands() {
  }

  override fun describeState(state: Int): String {
    return when (state) {
      2002 -> "COLLECT"
      2003 -> "CHOP"
      2004 -> "FAIL1"
      2005 -> "FAIL2"
      2006 -> "IDLE"
      else -> super.describeState(state)
    }
  }
}
