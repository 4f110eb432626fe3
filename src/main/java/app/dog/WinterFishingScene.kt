/*
 * Runs a grandpa actor through a winter-fishing routine. onActivate queues the walk-in, attaches
 * the bucket and adds ACTION (2000) commands whose argument indexes animationNames. refillCommands
 * keeps adding idle loops, each batch ending in a success or a fail, until elapsedTime passes 180;
 * then it adds the finish and leaving commands. setState clears the catch slots on every state
 * change and picks a random fish or garbage item. onUpdate tints the fish, the glare and the
 * ground only while the gold fish is shown.
 */
package app.dog

import app.spine.ActorModel
import app.time.Clock
import app.spine.ActorBuilder
import app.debug.DebugFlags
import app.debug.Log
import app.math.Vector4 as Color4
import app.math.Vector2
import app.color.ColorTransform as ColorTransformMath
import app.landscape.LandscapeLight
import math.Easing
import rs.lib.mp.spine.SpineObject
import kotlin.random.nextInt

class WinterFishingScene(
    script: AnimalBehavior?, obj: ActorModel, variant: Int
) : GrandpaActor(Companion, script, obj, variant) {

    companion object {
        private val garbageItems = listOf("banka", "boot", "cola")
        /**
         * gold_fish must stay last: setState and onUpdate test fishItems.last() to turn on the
         * glare and the ground glow.
         */
        private val fishItems = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * Order matters, because stateArg indexes this array: 0 start, 1 drill_hole, 2 start_2, 3
     * finish, 4 idle, 5 success, 6 fail.
     */
    private val animationNames = arrayOf(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail"
    )

    /**
     * getTrackScale returns this for every winter_fishing animation, so they play at the
     * reciprocal of defaultSpeed and not at the base scale.
     */
    private var speedScale = 1 / defaultSpeed

    private var selectedFish = ""

    init {
        setTurnMode(1)
    }

    override fun onPrepare() {
        super.onPrepare()
        val builder = ActorBuilder(landscapeView.landscape, SpineObject(landscapeView.renderer))
        builder.setName("grandpa")
        builder.setSkin("grandpa")
        builder.setSkeletons("bucket.skel")
        builder.setDefaultAnimation("animation")
        // The bucket is a separate hidden actor, loaded here but added to the content container
        // only once it is ready and the village view still exists and is not disposed.
        val bucketActor = ActorModel(landscapeView, builder)
        bucketActor.visible = false
        bucketActor.name = "bucket"
        bucketActor.setScale(1f)
        // The callback is registered before load(), so it is already in place when loading
        // completes.
        bucketActor.whenReady {
            val location = villageView ?: return@whenReady
            if (location.isDisposed) return@whenReady
            location.contentContainer?.addChild(bucketActor)
        }
        bucketActor.load()
    }

    override fun getTrackScale(trackIndex: Int, animation: String): Float {
        if (animation in animationNames) return speedScale
        return super.getTrackScale(trackIndex, animation)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebugEnabled) Log.info("===${actor.name}.setState(${describeState(state)}, $arg)")
        // Emptying all three slots first means a fish, garbage item or glare from the previous
        // action never carries into the next state.
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        // States below 2000 belong to the base actor; only 2000 (ACTION) is handled here.
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        this.state = state
        stateArg = arg
        when (state) {
            2000 -> {
                // stateArg is used directly as the index, so any argument outside 0..6 throws.
                val animation = animationNames[stateArg]
                playTrackAnimation(0, animation, false)
                when (stateArg) {
                    5 -> {
                        // The pick is uniform over four items, so the gold fish and its glare show
                        // on about one success in four.
                        selectedFish = fishItems.random()
                        spineObject.setAttachment("fish", selectedFish)
                        if (selectedFish == fishItems.last()) {
                            spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                        }
                    }

                    0 -> {
                        // The start animation removes the bucket that onActivate attached to the
                        // hand.
                        removeItem("bucket")
                    }

                    6 -> {
                        spineObject.setAttachment("garbage", garbageItems.random())
                    }
                }
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Start, success and fail cut in with no blend from the previous animation.
        if (listOf(
                animationNames[0],
                animationNames[5],
                animationNames[6]
            ).contains(next)
        ) return 0f
        return super.getMixDuration(cur, next)
    }

    override fun onActivate() {
        queueCommand(1001)
        queueCommand(1002)
        // Odd variants are placed straight at route node 18; even variants queue command 1007
        // instead.
        if ((getVariant() and 1) != 0) {
            val p = routeGraph.getNode(18).getPosition()
            actor.worldX = p.data[0]
            actor.worldZ = p.data[1]
        } else {
            queueCommand(1007)
        }
        addCommand(14, 40)
        addCommand(1008, 0)
        addCommand(2000, 0)
        addCommand(2000, 1)
        addCommand(2000, 2)
        // The bucket goes into the hand before the base activation runs.
        attachItemToHand(1, 1, "bucket", 0f, 1f, Vector2(0f, -40f))
        super.onActivate()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // Converts the millisecond delta to seconds for playAndWait.
        val dt = dt / 1000f
        if (state != 2000) return
        // Only the gold fish gets the glare and the ground glow
        if (stateArg == 5 && selectedFish == fishItems.last()) {
            // 185/30 ≈ 6.17 track seconds; after that point the fish and glare slots keep the last
            // tint they were given.
            val finishTime = 185 / 30f

            val track = trackEntries[0] ?: error("Required value was null.")
            val weight = Easing.interpolate(elapsedTime, 60f, 0.5f)
            // The light update works on a copy, so fishColor is separate from the transform that
            // is later edited for the ground glow.
            val fishColor = ColorTransformMath.copy(spineObject.requestColorTransform())
            LandscapeLight.updateColorTransform(landscapeView.landscape, fishColor, actor.distanceMeters, "light")
            // weight scales only the alpha; the glare gets a further 0.75 on top of it.
            val fadedColor = ColorTransformMath.multiply(fishColor, Color4(1f, 1f, 1f, weight))
            val trackTime = track.trackTime
            if (trackTime < finishTime) {
                val glareColor = ColorTransformMath.multiply(fadedColor, Color4(1f, 1f, 1f, 0.75f))
                spineObject.setSlotColorTransform("fish", fadedColor, true)
                spineObject.setSlotColorTransform("fx_0003_glare_3", glareColor, true)
            }
            // a depends on trackTime between 64/30 ≈ 2.13 s and 213/30 = 7.1 s.
            val a = Clock.interpolate(64 / 30f, 213 / 30f, trackTime)
            val groundColor = spineObject.requestColorTransform()
            // The warm colour is added pre-multiplied by its alpha. With weight = 1 and a = 1,
            // alpha is 0.5, which adds 0.5, 0.45 and 0.15 to the red, green and blue channels.
            val color = Color4(1f, 0.9f, 0.3f, weight * a * 0.5f)
            LandscapeLight.updateColorTransform(landscapeView.landscape, groundColor, actor.distanceMeters, "ground")
            groundColor[0] += color.r * color.a
            groundColor[1] += color.g * color.a
            groundColor[2] += color.b * color.a
            spineObject.applyColorTransform()
        }
        playAndWait(0, dt) {
            // When the finish animation (arg 3) completes, the bucket goes back into the hand.
            if (stateArg == 3) attachItemToHand(1, 1, "bucket", 0f, 1f, Vector2(0f, -40f))
        }
    }

    override fun describeState(state: Int): String {
        if (state == 2000) return "ACTION"
        return super.describeState(state)
    }

    override fun refillCommands() {
        // Past 180 the routine ends: finish, then the leaving commands.
        if (elapsedTime > 3 * 60) {
            addCommand(2000, 3)
            addCommand(14, 2)
            queueCommand(1013)
            queueCommand(1006)
            queueCommand(5)
        } else {
            // n is 1 to 3 and the loop runs n + 1 times, so each batch has 2 to 4 idle loops.
            val n = random.nextInt(1..3)
            for (i in 0..n) {
                addCommand(2000, 4)
            }
            // One batch in three ends in a fail (garbage); the others end in a success (fish).
            if (random.nextInt(3) == 0) {
                addCommand(2000, 6)
            } else {
                addCommand(2000, 5)
            }
        }
    }
}
