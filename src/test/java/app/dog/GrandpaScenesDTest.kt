/*
 * Runs single grandpa scenes in the live app under Robolectric and checks that each one finishes.
 * Each test launches MainActivity, fixes the window at 800 x 1000, forces dry weather and starts
 * one scene through the grandpa's AnimalBehavior. runsToItsEnd then advances the main looper in
 * 250 ms steps. It records the scene's states, its track-0 clips and the elapsed time until the
 * behavior's currentAction is a different object, then asserts end state 5. The rain tests pass a
 * tick built by rainWhen that fires the scene's rainEvent once, then check the rain path or an
 * earlier end.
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel

/** The grandpa's well, sunbathing, musing, rain dance, mushroom basket, sled and bench sit run from his script to their end at home. */
@RunWith(RobolectricTestRunner::class)
class GrandpaScenesDTest {

    /** Starts the program the launcher's way and shows the village 800 x 1000 (as VillageLifeTest). */
    private fun start(): VillageLifePart {
        val intent = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val win = (c.get().getCurrentFragment() as MainFragment).win
        // Exact measure specs followed by layout pin the window to 800 x 1000 whatever screen
        // Robolectric emulates, so the scene's positions are the same on every run.
        win.view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, 800, 1000)
        // Half a second of looper time lets the work posted during setup run before the weather is
        // overwritten and the landscape controller is read.
        run(500)
        // A dry day, so that only the tests' own rain sends him home early (the stand-in server's weather may be rain).
        YoModel.mainLocation.weather.current.read(JsonUtil.parse("""{"sky": {"clouds": {"value": "clear"}, "precipitation": {"value": "no"}}}""") as JsonObject)
        // The cast throws unless the screen's controller is a LandscapeController, so these tests
        // only work while the village is the landscape shown.
        return (win.screenHost.screen.landscapeController as LandscapeController).life
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs every task that falls due in
     * that span, so timers and delayed posts fire as if the time had passed.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Checks the condition, then advances 250 ms, until ms is used up. It checks once more at the
     * end so that a condition met by the last step still counts. With ms = 600_000 that is up to
     * 2400 steps; with ms = 0 it checks once and never runs the looper.
     */
    private fun runUntil(ms: Long, condition: () -> Boolean): Boolean {
        var t = 0L
        while (t < ms) {
            if (condition()) return true
            run(250)
            t += 250
        }
        return condition()
    }

    private fun VillageLifePart.actors() = contentContainer.children.filterIsInstance<ActorModel>()
    /**
     * single throws if there is no actor named grandpa or if there is more than one.
     */
    private fun VillageLifePart.grandpaActor() = actors().single { it.name == "grandpa" }
    private fun VillageLifePart.grandpa() = grandpaActor().script as AnimalBehavior

    /** What a scene went through: its states, the clips on its track 0, and the clock it took. */
    private class Seen(val states: MutableSet<Int> = mutableSetOf(), val clips: MutableSet<String> = mutableSetOf(), var ms: Long = 0)

    /** Starts one scene on the grandpa and runs until his script has moved on from it (home through the door), noting what it did. */
    private fun runsToItsEnd(life: VillageLifePart, kind: Class<*>, ms: Long, home: Boolean = true, tick: (GrandpaActor) -> Unit = {}, startScene: AnimalBehavior.() -> Unit): Seen {
        // The behavior is read once, and the polling lambda later compares its currentAction with
        // the scene captured next.
        val behavior = life.grandpa()
        behavior.startScene()
        // currentAction is read straight after the start call, so the kind check passes only if
        // the start call installs the scene at once.
        val scene = behavior.currentAction
        assertTrue("$scene is a ${kind.simpleName}", kind.isInstance(scene))
        // The assert above checks kind only. This cast therefore throws ClassCastException for a
        // scene of the right kind that is not a GrandpaActor.
        scene as GrandpaActor
        val seen = Seen()
        // Each poll samples before the looper step. seen.ms also counts the final poll that sees
        // the end. Example: a scene gone after 500 ms of looper time is polled at 0, 250 and 500,
        // giving seen.ms = 750.
        val ended = runUntil(ms) {
            seen.states.add(scene.state)
            seen.clips.add(scene.trackAnimations[0])
            tick(scene)
            seen.ms += 250
            // This is an identity comparison. The scene is over once the behavior holds any other
            // action object.
            behavior.currentAction !== scene
        }
        assertTrue("${kind.simpleName} ends (stuck in ${scene.describeState(scene.state)}, saw ${seen.states.sorted()})", ended)
        // Ending is not enough on its own: the captured scene must also be in state 5. A scene
        // that was replaced while in another state fails here.
        assertEquals("${kind.simpleName} ran to its end state", 5, scene.state)
        // Only sampled states count, so state 1006 must last until a poll to be seen. The sled
        // test passes home = false to skip this check.
        if (home) assertTrue("${kind.simpleName} went in at home: ${seen.states.sorted()} ${seen.clips}", 1006 in seen.states)
        return seen
    }

    /** Lets it rain on the scene once, when [now] first holds (as WalkingSpineActor does after 10 s of rain). */
    private fun rainWhen(now: (GrandpaActor) -> Boolean): (GrandpaActor) -> Unit {
        // rained is captured by the returned lambda, so each rainWhen call gives its own one-shot
        // trigger.
        var rained = false
        // Rain is dispatched, with a null payload, on the first poll where now holds. Later polls
        // do nothing even while now still holds.
        return { scene -> if (!rained && now(scene)) { rained = true; scene.rainEvent.dispatch(null) } }
    }

    @Test
    fun theWellVisitTakesWaterAndEnds() {
        // 600_000 ms is ten minutes of looper time, or 2400 polls.
        val seen = runsToItsEnd(start(), WellBehavior::class.java, 600_000) { startWellAction() }
        assertTrue(2000 in seen.states)
        assertTrue("${seen.clips}", "well/take_water" in seen.clips)
    }

    @Test
    fun theSunbatheEnds() {
        val seen = runsToItsEnd(start(), SunbatheBehavior::class.java, 600_000) { startSunbatheAction(1) }
        assertTrue("${seen.clips}", "sunbathe/start" in seen.clips && "sunbathe/end" in seen.clips)
    }

    @Test
    fun theMiniScenesEnd() {
        val seen = runsToItsEnd(start(), MiniSceneBehavior::class.java, 600_000) { startMiniSceneAction(1) }
        // Any clip under mini_scene/ satisfies this, so the test does not depend on which one
        // played.
        assertTrue("${seen.clips}", seen.clips.any { it.startsWith("mini_scene/") })
    }

    @Test
    fun theRainDanceEndsWithItsDrum() {
        val life = start()
        val seen = runsToItsEnd(life, ShamanScene::class.java, 600_000) { startShamanAction(1) }
        assertTrue("${seen.clips}", "schaman/start" in seen.clips && "schaman/finish" in seen.clips)
        // The drum is looked up by actor name once the scene has ended.
        assertTrue("buben" in life.actors().map { it.name })
    }

    @Test
    fun theMushroomWalkEndsWithItsBasket() {
        val life = start()
        val seen = runsToItsEnd(life, BasketScene::class.java, 600_000) { startMushroomAction(1) }
        assertTrue("${seen.clips}", seen.clips.any { it.startsWith("pluck_the_mushroom/") })
        assertTrue("basket" in life.actors().map { it.name })
    }

    @Test
    fun theSledRideEnds() {
        // The sled scene need not pass state 1006, but it must still reach state 5.
        val seen = runsToItsEnd(start(), SledScene::class.java, 600_000, home = false) { startSledAction(1) }
        assertTrue("${seen.clips}", "sled/walk" in seen.clips)
    }

    @Test
    fun theBenchSitFeedsTheChickensAndEnds() {
        val life = start()
        val seen = runsToItsEnd(life, BenchSitBehavior::class.java, 600_000) {
            // The bench scene is not started by a start method. A new BenchSitBehavior is built
            // from the behavior, the grandpa actor and animalState, and run as a sub-script with
            // null as its second argument.
            runSubScript(BenchSitBehavior(this, life.grandpaActor(), animalState), null)
        }
        assertTrue("${seen.clips}", "bench/bench_sit" in seen.clips && "bench/bench_idle_feed_chicken" in seen.clips)
    }

    @Test
    fun rainSendsTheSunbatherHomeEarly() {
        // Rain falls on the first poll that samples a state from 2002 to 2005 inclusive. If the
        // scene passes those states between polls, no rain falls.
        val seen = runsToItsEnd(start(), SunbatheBehavior::class.java, 600_000, tick = rainWhen { it.state in 2002..2005 }) { startSunbatheAction(1) }
        assertTrue("${seen.clips}", "sunbathe/end" in seen.clips)
        // Two minutes of sampled time against a ten-minute budget: the rain must cut the scene
        // well short.
        assertTrue("home after ${seen.ms} ms", seen.ms < 120_000)
    }

    @Test
    fun rainOpensTheUmbrellaOverTheMiniScenes() {
        val seen = runsToItsEnd(start(), MiniSceneBehavior::class.java, 600_000, tick = rainWhen { it.state == 2000 }) { startMiniSceneAction(1) }
        // Both umbrella-path states must be sampled after the rain.
        assertTrue("${seen.states.sorted()}", 1010 in seen.states && 1011 in seen.states)
    }

    @Test
    fun rainIsWhatTheRainDanceWasFor() {
        // The trigger waits until track 0 plays a schaman/ clip, so the rain falls during the
        // dance itself.
        val seen = runsToItsEnd(start(), ShamanScene::class.java, 600_000, tick = rainWhen { it.trackAnimations[0].startsWith("schaman/") }) { startShamanAction(1) }
        assertTrue("${seen.clips}", "schaman/finish" in seen.clips && "joy/joy_jump" in seen.clips)
    }

    @Test
    fun rainEndsTheMushroomWalkEarly() {
        val seen = runsToItsEnd(start(), BasketScene::class.java, 600_000, tick = rainWhen { it.state in 2000..2001 }) { startMushroomAction(1) }
        assertTrue("home after ${seen.ms} ms", seen.ms < 120_000)
    }

    @Test
    fun rainGetsHimUpFromTheBench() {
        val life = start()
        // Rain is dispatched only when state 2002 is sampled. State 2001 is then expected on the
        // way home.
        val seen = runsToItsEnd(life, BenchSitBehavior::class.java, 600_000, tick = rainWhen { it.state == 2002 }) {
            runSubScript(BenchSitBehavior(this, life.grandpaActor(), animalState), null)
        }
        assertTrue("${seen.states.sorted()}", 2001 in seen.states)
        assertTrue("home after ${seen.ms} ms", seen.ms < 120_000)
    }
}
