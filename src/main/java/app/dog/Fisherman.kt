/*
 * Fisherman behaviour built on GrandpaActor: state codes from 2000 to 2006 are fishing steps
 * handled here, and every lower code is passed to the base class. onActivate queues a skeleton
 * swap, a placement at or a route towards node 18, and then the start of fishing. refillCommands
 * picks each next step, and onUpdate advances the current animation through playAndWait. The
 * caughtFish, startedFishing and alpha fields carry results between setState and onUpdate; during
 * a gold-fish catch onUpdate also recomputes glow colours every frame.
 */
package app.dog

import app.color.ColorTransform
import color.GlowCurve
import app.debug.DebugFlags
import app.debug.Log
import app.math.MathUtil
import app.math.Vector4 as Rgba
import app.spine.ActorModel
import app.random.RandomSource
import app.time.Clock

class Fisherman(script: AnimalBehavior?, obj: ActorModel, variant: Int) : GrandpaActor(Companion, script, obj, variant) {
    /**
     * Set once the fisherman skeleton is loaded; from then on every state change first hides the
     * fish and junk slots and the glare attachments left by an earlier catch.
     */
    private var startedFishing = false
    private val randomSource = RandomSource(1)

    private var fishAlpha = 1f
    private var slotAlpha = 1f

    init {
        turnMode = 0
        turnRate = 1f
    }

    /**
     * Writes a colour transform for the "fish" slot that keeps RGB and puts a in the fourth entry.
     */
    private fun setFishAlpha(a: Float) {
        fishAlpha = a
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, a, 0f, 0f, 0f, 0f))
    }

    /**
     * Applies the same alpha transform to both garbage slots.
     */
    private fun setSlotAlpha(a: Float) {
        slotAlpha = a
        for (s in garbageSlots) {
            spineObject.setSlotColorTransform(s, floatArrayOf(1f, 1f, 1f, a, 0f, 0f, 0f, 0f))
        }
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) {
            Log.debug("===" + actor.name + ".setState(" + describeState(state) + ", " + arg + ")")
        }
        if (startedFishing) {
            setFishAlpha(0f)
            setSlotAlpha(0f)
            spineObject.setAttachment("glare", "")
            spineObject.setAttachment("glare_in_bucket", "")
        }
        // Codes below 2000 are base-class states, so none of the fishing cases below run for them.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        when (state) {
            2000 -> {
                setStateRaw(state)
                // Empties track 0's recorded animation name before the skeleton is replaced with
                // fisherman.skel.
                trackAnimations[0] = ""
                spineObject.setSkeleton("fisherman.skel")
                playTrackAnimation(0, "walk_normal")
                startedFishing = true
                setState(3)
            }
            2001 -> {
                setDirection(1)
                playTrackAnimation(0, "fishing_start", false, false)
                setStateRaw(state)
            }
            2002 -> {
                setDirection(2)
                playTrackAnimation(0, "fishing_finish", false, false)
                setStateRaw(state)
            }
            2003 -> {
                playTrackAnimation(0, "fishing_idle", false, false)
                setStateRaw(state)
            }
            2004 -> {
                playTrackAnimation(0, "fishing_sleep_start", false, false)
                // Track 0 gets the sleep start, idle and end clips in that order; the later two
                // pass true as the last argument.
                playTrackAnimation(0, "fishing_sleep_idle", false, true)
                playTrackAnimation(0, "fishing_sleep_end", false, true)
                setStateRaw(state)

            }
            2005 -> {
                playTrackAnimation(0, "fishing_success", false, false)
                // Any of the four fish can be picked; only the last, gold_fish, gets the glare
                // attachments and the glow in onUpdate.
                caughtFish = fishSlots.random()
                spineObject.setAttachment("fish", caughtFish)
                if (caughtFish == fishSlots.last()) {
                    spineObject.setAttachment("glare", "fx_0003_glare_1")
                    spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
                }
                else {
                    spineObject.setAttachment("glare", "")
                    spineObject.setAttachment("glare_in_bucket", "")
                }
                setFishAlpha(1f)
                setFishAlpha(-1f)
                setStateRaw(state)

            }
            2006 -> {
                playTrackAnimation(0, "fishing_fail", false, false)
                // One junk item is chosen and put on both garbage slots, so they always show the
                // same item.
                val junkItem = junkItems.random()
                for (s in garbageSlots) {
                    spineObject.setAttachment(s, junkItem)
                }
                setSlotAlpha(1f)
                setSlotAlpha(-1f)
                setStateRaw(state)
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Blends 0.9 s into the start and out of the finish back to walking; the fail clip cuts in
        // with no blend.
        if (next == "fishing_start") return 0.9f
        if (cur == "fishing_finish" && next == "walk_normal") return 0.9f
        if (next == "fishing_fail") return 0f
        return super.getMixDuration(cur, next)
    }

    override fun onActivate() {
        // Queue order matters: the skeleton swap (2000) must come before 2001 plays fishing clips.
        // An odd variant is placed directly at node 18 and skips the commands 1007, (1, 3) and (1,
        // 18).
        commandQueue.add(Pair(2000, 0))
        commandQueue.add(Pair(1002, 0))

        val variant = getVariant()
        if ((variant and 1) != 0) {
            val point = routeGraph.getNode(18).position
            actor.setWorldX(point.values[0])
            actor.setWorldZ(point.values[1])
        } else {
            commandQueue.add(Pair(1007, 0))
            commandQueue.add(Pair(1, 3))
            commandQueue.add(Pair(1, 18))
        }
        commandQueue.add(Pair(2001, 0))
        super.onActivate()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // Milliseconds to seconds, e.g. 16 ms gives 0.016.
        val dts = dt / 1000f
        when(state) {
            2001 -> {
                playAndWait(0, dts)
            }

            2002 -> {
                // Sets direction 1 again through the block passed to playAndWait, which 2001 also
                // sets.
                playAndWait(0, dts) {
                    setDirection(1)
                }
            }
            2003, 2006 -> {
                playAndWait(0, dts)
            }
            2004 -> {
                playAndWait(0, dts)
            }
            2005 -> {
                // only the gold fish glows
                if (caughtFish == fishSlots.last()) {
                    val fps = 30
                    // 293 frames at 30 fps is about 9.77 s of track time. Before that point the
                    // fish slot and the glare are lit; after it the bucket slots take over.
                    val d = 293/fps.toFloat()
                    // Throws IllegalStateException if track 0 has no entry.
                    val entry = trackEntries[0] ?: error("Required value was null.")
                    val fade = GlowCurve.value(elapsedTime, 60f, 0.5f)
                    var xf = ColorTransform.copy(spineObject.requestColorTransform())
                    // Copies the actor's colour transform and applies the "light" context, then
                    // scales alpha by the GlowCurve fade.
                    landscapeView.context.apply(xf, actor.distanceMeters, "light")
                    xf = ColorTransform.multiply(xf, Rgba(1f, 1f, 1f, fade))
                    val trackTime = entry.trackTime

                    if (trackTime < d) {

                        val glowXf = ColorTransform.multiply(xf, Rgba(1f, 1f, 1f, 0.75f))

                        spineObject.setSlotColorTransform("fish", xf, true)
                        spineObject.setSlotColorTransform("glare", glowXf, true)

                        spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.withAlpha(0f))
                        spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.withAlpha(-1f))
                    } else {
                        val td = entry.trackDuration
                        // p is Clock.normalize of trackTime between d and the track duration, and
                        // it scales the bucket glare's 0.75 alpha.
                        val p = Clock.normalize(trackTime, d, td)
                        val glowXf = ColorTransform.multiply(xf, Rgba(1f, 1f, 1f, 0.75f * p))

                        spineObject.setSlotColorTransform("fish_in_bucket", xf, true)
                        spineObject.setSlotColorTransform("glare", ColorTransform.withAlpha(0f))
                        spineObject.setSlotColorTransform("glare_in_bucket", glowXf, true)
                        setFishAlpha(-1f)
                    }
                    // The water glow ramps by smoothStep from 6.4 s (192/30) to about 14.97 s
                    // (449/30).
                    val g0 = MathUtil.smoothStep(trackTime, 192/fps.toFloat(), 449/fps.toFloat())
                    val xfWater = spineObject.requestColorTransform()
                    val glowWater = Rgba(1f, 0.9f, 0.3f, fade * g0 * 0.5f)
                    landscapeView.context.apply(xfWater, actor.distanceMeters, "ground")
                    // Adds the yellow glow multiplied by its alpha to RGB; with fade 1 and g0 1
                    // the alpha is 0.5, adding 0.5, 0.45 and 0.15.
                    xfWater[0] += glowWater.r * glowWater.a
                    xfWater[1] += glowWater.g * glowWater.a
                    xfWater[2] += glowWater.b * glowWater.a
                    spineObject.applyColorTransform()

                } else {
                    spineObject.setSlotColorTransform("glare", ColorTransform.withAlpha(0f), true)
                    spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.withAlpha(0f))
                    spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.withAlpha(-1f))
                }
                playAndWait(0, dts)
            }
        }
    }

    override fun refillCommands() {
        // Once elapsedTime exceeds 180 (3 * 60), the queue gets stop fishing, command (1, 2),
        // 1013, 1006 and 5 instead of another fishing step.
        if (elapsedTime > 3 * 60f) {
            commandQueue.add(Pair(2002, 0))
            commandQueue.add(Pair(1, 2))
            addCmd(1013)
            commandQueue.add(Pair(1006, 0))
            commandQueue.add(Pair(5, 0))
        }
        else if (random.nextInt(3) == 0) {
            addCmd(2006)
        }
        else {
            // randomSource gives 0 to 2, so 2003 idle, 2004 sleep or 2005 success; e.g. 2 gives
            // 2005.
            addCmd(randomSource.nextInt(3) + 2003)
        }
    }

    override fun describeState(i: Int): String {
        return when(i) {
            2000 -> "SKEL_FISHERMAN"
            2001 -> "START_FISHING"
            2002 -> "STOP_FISHING"
            2003 -> "FISHING_IDLE"
            2004 -> "FISHING_IDLE_SLEEP"
            2005 -> "FISHING_SUCCESS"
            2006 -> "FISHING_FAIL"
            else -> super.describeState(i)
        }
    }

    /**
     * Empty until the first success; it is compared against fishSlots.last() in setState and
     * onUpdate.
     */
    private var caughtFish = ""

    companion object {
        private val garbageSlots = listOf("garbage", "garbage2")
        private val junkItems = listOf("banka", "boot", "cola")
        private val fishSlots = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
