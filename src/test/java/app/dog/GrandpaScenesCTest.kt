/*
 * Runs scenes of the grandpa's script one at a time in the full program under Robolectric and
 * checks what played on his body. runsToItsEnd starts a scene and samples track 0's clip names
 * every 250 ms of looper time into an ordered set. On each sample it lets a test callback inspect
 * the body, and at the end it requires end state 5 with his actor hidden. setNight and setMorning
 * move the shared home clock by setting GMT on mainMoment before a scene starts. Several tests run
 * more than one scene on the same life part, so each scene must end fully for the next one to
 * start.
 */
package app.dog

import android.content.Intent
import android.os.Looper
import android.view.View
import app.main.MainFragment
import app.spine.ActorModel
import app.walk.LandscapeController
import app.walk.VillageLifePart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import script.WaitScript
import rs.lib.mp.spine.SpineObject
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import time.TimeUtils
import java.time.Duration

/** The grandpa's artist, bench, door reactions, ice fishing, snowman and woodcutter run from his script to their end. */
@RunWith(RobolectricTestRunner::class)
class GrandpaScenesCTest {

    /** Starts the program the launcher's way and shows the village 800 x 1000 (as VillageLifeTest). */
    private fun start(): VillageLifePart {
        val intent = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val win = (c.get().getCurrentFragment() as MainFragment).win
        win.view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, 800, 1000)
        run(500)
        return (win.screenHost.screen.landscapeController as LandscapeController).life
    }

    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun runUntil(ms: Long, condition: () -> Boolean): Boolean {
        var t = 0L
        while (t < ms) {
            if (condition()) return true
            run(250)
            t += 250
        }
        return condition()
    }

    /** Sets the home location's clock to an hour of today when the sun is below (night) or above the horizon. */
    private fun setNight(night: Boolean) {
        val moment = YoModel.mainMoment
        // Start of the current day on the TimeUtils.DAY_MS grid; floorMod keeps the remainder
        // non-negative.
        val day = TimeUtils.now() - Math.floorMod(TimeUtils.now(), TimeUtils.DAY_MS)
        // Tries the 24 whole hours from there and takes the first whose astro night flag matches
        // night. setGmt inside the predicate moves the clock on each try, and the line after sets
        // the winner once more. If no hour of the day matches, first throws.
        val t = (0 until 24).map { day + it * 3600000L }.first {
            moment.moment.setGmt(it)
            moment.astro.isNight() == night
        }
        moment.moment.setGmt(t)
    }

    private fun VillageLifePart.actors() = contentContainer.children.filterIsInstance<ActorModel>()
    private fun VillageLifePart.grandpaActor() = actors().single { it.name == "grandpa" }
    private fun VillageLifePart.grandpa() = grandpaActor().script as AnimalBehavior

    /**
     * Starts one scene on the grandpa through his script and runs until the script moves on; the scene must
     * have reached its end state (5) with him home (hidden). Returns the clips his track 0 played.
     */
    private fun runsToItsEnd(life: VillageLifePart, kind: Class<*>, ms: Long, each: (SpineObject) -> Unit = {}, startScene: AnimalBehavior.() -> Unit): Set<String> {
        val behavior = life.grandpa()
        val body = life.grandpaActor().content as SpineObject
        behavior.startScene()
        val scene = behavior.currentAction
        assertTrue("$scene is a ${kind.simpleName}", kind.isInstance(scene))
        // Kept in order of first appearance, so the returned set also shows the order the clips
        // started in.
        val seen = LinkedHashSet<String>()
        val ended = runUntil(ms) {
            // Only track 0 is read; an empty track adds nothing.
            body.state.getCurrent(0)?.animationName?.let { seen.add(it) }
            // each runs on every sample before the end check, so its last call sees the body at
            // the step where the scene was found over.
            each(body)
            behavior.currentAction !== scene
        }
        // The failure message carries the scene's state and the clips seen so far, to show where a
        // stuck scene stopped.
        assertTrue("${kind.simpleName} ends (state ${(scene as GrandpaActor).state}, played $seen)", ended)
        assertEquals("${kind.simpleName} ran to its end state", 5, (scene as GrandpaActor).state)
        // isVisible false on his actor is this file's sign that he is home.
        assertFalse("he is home", life.grandpaActor().isVisible)
        return seen
    }

    @Test
    fun theArtistPaintsAllSixStepsAndGoesHome() {
        val played = runsToItsEnd(start(), ArtistActor::class.java, 600_000) { startArtistAction() }
        // Each of the six paint clips must have been seen on track 0.
        for (i in 1..6) assertTrue("$played", "artist/paint_$i" in played)
        assertTrue("$played", "artist/start" in played && "artist/finish" in played)
    }

    @Test
    fun heSitsOnTheBenchThenReadsThereAndGetsUp() {
        val life = start()
        // Both bench runs use the same life part. The first passes 0 and the second 3 as the first
        // argument, giving the plain sit and then the reading, as the clip checks show.
        val sat = runsToItsEnd(life, BenchFullBehavior::class.java, 300_000) { startBenchAction(0, 1) }
        assertTrue("$sat", "bench/bench_sit" in sat)
        val read = runsToItsEnd(life, BenchFullBehavior::class.java, 300_000) { startBenchAction(3, 1) }
        assertTrue("$read", "reading/book_start" in read && "reading/book_idle" in read && "reading/book_finish" in read)
    }

    @Test
    fun aDoorTapGetsThePeepOutByDayAndTheCandleAtNight() {
        val life = start()
        val behavior = life.grandpa()
        // doorSpine is the door's own skeleton, whose track 0 is sampled alongside his.
        val door = life.doorSpine!!
        for ((night, clip) in listOf(false to "peep_out", true to "peep_out_candle")) {
            setNight(night)
            behavior.animalState.addMood(1f)
            // Each round raises the mood, starts an idle wait and updates the action, which must
            // then give the PeepScene without a tap.
            behavior.startIdleWait()
            behavior.updateAction()
            val scene = behavior.currentAction
            assertTrue("$scene", scene is PeepScene)
            val body = life.grandpaActor().content as SpineObject
            val seen = LinkedHashSet<String>()
            val doorSeen = LinkedHashSet<String>()
            var candleLit = false
            assertTrue("the reaction ends into an idle wait", runUntil(120_000) {
                body.state.getCurrent(0)?.animationName?.let { seen.add(it) }
                door.state.getCurrent(0)?.animationName?.let { doorSeen.add(it) }
                // The candle counts as lit if its slot had a colour transform at any sample.
                candleLit = candleLit || body.getSlotColorTransform("candle") != null
                behavior.currentAction is WaitScript
            })
            assertTrue("$seen", "mini_scene/$clip" in seen)
            assertTrue("the door opens for him: $doorSeen", clip in doorSeen)
            // The equality holds both ways: lit at night and never lit by day.
            assertEquals("the candle is lit only at night", night, candleLit)
            assertEquals(5, (scene as GrandpaActor).state)
        }
    }

    @Test
    fun inWinterHeFishesThroughTheIceWithHisBucketAndGoesHome() {
        val life = start()
        // The test needs the home season to be winter at start; it does not set the clock.
        assertEquals("winter", life.villageLandscape.context.getDay().getSeasonId())
        var bucket = false
        var inHand = false
        val caught = HashSet<String>()
        var goldGlare = false
        var otherGlare = false
        // On each sample the callback reads attachments: a skeleton in slot object_r means
        // something is in his hand, and non-empty fish and garbage attachment names are collected.
        val played = runsToItsEnd(life, WinterFishingScene::class.java, 600_000, { body ->
            inHand = inHand || body.getSlotSkeleton("object_r") != null
            body.getAttachment("fish")?.let { if (it != "") caught.add(it) }
            // Only the gold fish glares (and its glare slot is tinted while it does).
            val glare = body.getAttachment("fx_0003_glare_3") ?: ""
            // A glare frame seen while the fish attachment is the gold fish counts for it; any
            // glare while another fish or none is shown sets otherGlare.
            if (body.getAttachment("fish") == "gold_fish") goldGlare = goldGlare || glare == "fx_0003_glare_1"
            else if (glare != "") otherGlare = true
            body.getAttachment("garbage")?.let { if (it != "") caught.add(it) }
        }) {
            startDefaultAction()
            // The starter waits up to a minute for the bucket actor before runsToItsEnd reads the
            // current action. The callback does not run during that wait, so only what follows is
            // sampled.
            bucket = runUntil(60_000) { life.actors().any { it.name == "bucket" } }
        }
        assertTrue("the bucket is loaded", bucket)
        assertTrue("he carries the bucket", inHand)
        assertFalse("no glare without the gold fish", otherGlare)
        // The gold glare is required only when the gold fish was among the catches.
        if ("gold_fish" in caught) assertTrue("the gold fish glares", goldGlare)
        // At least one fish name and one of the three garbage names must have been seen.
        assertTrue("a fish and some garbage: $caught", caught.any { it.startsWith("fish_") || it == "gold_fish" } && caught.any { it in listOf("banka", "boot", "cola") })
        assertTrue("$played", listOf("start", "drill_hole", "start_2", "finish").all { "winter_fishing/$it" in played })
        // Either the success or the fail clip passes.
        assertTrue("$played", "winter_fishing/success" in played || "winter_fishing/fail" in played)
    }

    @Test
    fun theSnowmanIsBuiltOnceAndStays() {
        val life = start()
        // An empty completion lambda is passed; the same arguments are used again below for the
        // second start.
        val played = runsToItsEnd(life, SnowmanActor::class.java, 300_000) { startSnowmanAction(3) { } }
        assertTrue("$played", listOf(1, 2, 3).all { "snowman/part_$it" in played } && "joy/joy_jump" in played)
        val snowman = life.actors().single { it.name == "snowman_spn" }
        assertTrue(snowman.isVisible)
        val head = (snowman.content as SpineObject).state
        // Track 2 of the snowman's own skeleton must begin a head/to_ clip within 20 seconds.
        assertTrue("the snowman looks about", runUntil(20_000) { head.getCurrent(2)?.animationName?.startsWith("head/to_") == true })
        // Variant bit 2: with a snowman standing, the next start skips the build.
        val behavior = life.grandpa()
        // startSnowmanAction returns the scene it made, so it can be compared with currentAction.
        val again = behavior.startSnowmanAction(3) { }
        // No looper time passes here, so the scene must have ended within the call.
        assertTrue("the second start ends at once", behavior.currentAction !== again)
        // The same snowman_spn instance, by identity, and still only one.
        assertTrue(life.actors().single { it.name == "snowman_spn" } === snowman)
    }

    @Test
    fun theWoodcutterChopsAndCarriesTheFirewoodHome() {
        val life = start()
        var carried = false
        // A skeleton in slot center_obj at any sample counts as carrying the firewood.
        val played = runsToItsEnd(life, WoodcutterCreature::class.java, 600_000, { carried = carried || it.getSlotSkeleton("center_obj") != null }) { startWoodcutterAction(1) }
        assertTrue("he carries the firewood", carried)
        assertTrue("$played", "woodcutter/choop_wood_start" in played && "woodcutter/choop_wood_finish" in played)
        assertTrue("$played", "woodcutter/choop_wood_collect" in played)
        // The firewood actor must still be in the content container after the scene.
        assertTrue("the firewood is loaded", life.actors().any { it.name == "firewood" })
    }

    /** Sets the home location's clock to a daylight time of today at 10 o'clock local or earlier. */
    private fun setMorning() {
        val moment = YoModel.mainMoment
        val day = TimeUtils.now() - Math.floorMod(TimeUtils.now(), TimeUtils.DAY_MS)
        // Tries the 96 quarter-hours from the start of the day and takes the first in daylight at
        // local hour 10 or earlier. As in setNight, first throws if none matches.
        val t = (0 until 96).map { day + it * 900000L }.first {
            moment.moment.setGmt(it)
            !moment.astro.isNight() && TimeUtils.getHour(moment.moment.getLocalTime()) <= 10
        }
        moment.moment.setGmt(t)
    }

    @Test
    fun theScenesHePicksHimselfWalkThereFromTheDoorAndTheFirstOfTheMorningStretches() {
        // His own picks pass variant 0: no placing, he walks out of the door to the spot and back.
        val life = start()
        val behavior = life.grandpa()
        setNight(true)
        behavior.animalState.isTimeForFirewood()
        setMorning()
        // One set per walk, in order, of the states sampled while that walk ran.
        val states = ArrayList<HashSet<Int>>()
        fun walks(kind: Class<*>, startScene: AnimalBehavior.() -> Unit) {
            val seen = HashSet<Int>()
            states.add(seen)
            // The callback reads the current action's state, so a set records states only while a
            // GrandpaActor is current.
            runsToItsEnd(life, kind, 600_000, { (behavior.currentAction as? GrandpaActor)?.state?.let { seen.add(it) } }, startScene)
        }
        walks(BenchFullBehavior::class.java) { startBenchAction(0, 0) }
        walks(SnowmanActor::class.java) { startSnowmanAction(0) { } }
        walks(WoodcutterCreature::class.java) { startWoodcutterAction(0) }
        // The expected list follows the walk order, so the stretch must come with the bench, the
        // first walk after the clock was moved.
        assertEquals("only the first walk of the morning stretches (1009)", listOf(true, false, false), states.map { 1009 in it })
        assertTrue("each walks out of the door (1007): $states", states.all { 1007 in it })
    }

    @Test
    fun heFeedsTheChickensByTheYardAndGoesHome() {
        // The flock's pick (most chickens pecking) gives PeepScene offset 1.
        val life = start()
        val behavior = life.grandpa()
        val grandpa = life.grandpaActor()
        // The yard is node 20 of the landscape's scene state.
        val yard = life.villageLandscape.getSceneState().getNode(20).position
        // The scene is built and run directly with offset 1 rather than picked by his script.
        val scene = PeepScene(behavior, grandpa, 1)
        behavior.runScript(scene, null)
        var near = Float.MAX_VALUE
        assertTrue("the feeding ends (state ${scene.state})", runUntil(300_000) {
            // Distance is measured only in state 2001, from the node's x and y to his worldX and
            // worldZ.
            if (scene.state == 2001) {
                near = minOf(near, Math.hypot((yard.x - grandpa.worldX).toDouble(), (yard.y - grandpa.worldZ).toDouble()).toFloat())
            }
            !scene.isRunning
        })
        assertEquals(5, scene.state)
        // His nearest sampled point in that state must come within 40 units of the node.
        assertTrue("he feeds at node 20 ($near away)", near < 40f)
        assertFalse("he is home", grandpa.isVisible)
    }

    @Test
    fun rainGetsHimOffTheBenchBeforeHisTime() {
        val life = start()
        val behavior = life.grandpa()
        // With 1 as the first argument, the bench scene reaches state 2002 before the rain.
        behavior.startBenchAction(1, 1)
        val scene = behavior.currentAction as BenchFullBehavior
        assertTrue("he plays", runUntil(60_000) { scene.state == 2002 })
        // Rain is raised on the scene's own rainEvent rather than through a change of weather.
        scene.rainEvent.dispatch(null)
        // The bench time is 3 minutes; rain sends him home well before.
        assertTrue("he leaves in the rain (state ${scene.state})", runUntil(90_000) { behavior.currentAction !== scene })
        assertEquals(5, scene.state)
    }

    @Test
    fun rainStopsTheChoppingAndHeTakesWhatIsCut() {
        val life = start()
        val behavior = life.grandpa()
        behavior.startWoodcutterAction(1)
        val scene = behavior.currentAction as WoodcutterCreature
        // Waits until a state in 2003..2006 shows he is chopping.
        assertTrue("he chops", runUntil(60_000) { scene.state in 2003..2006 })
        scene.rainEvent.dispatch(null)
        val body = life.grandpaActor().content as SpineObject
        val after = LinkedHashSet<String>()
        assertTrue("he goes home (state ${scene.state})", runUntil(120_000) {
            body.state.getCurrent(0)?.animationName?.let { after.add(it) }
            behavior.currentAction !== scene
        })
        // The first clip sampled after the rain is skipped, since the chop clip may still be on
        // the track at that moment; no later sample may be a chop or a fail clip.
        assertTrue("$after", after.drop(1).none { it == "woodcutter/choop_wood" || it.startsWith("woodcutter/choop_wood_fail") })
        assertTrue("$after", "woodcutter/choop_wood_collect" in after)
    }
}
