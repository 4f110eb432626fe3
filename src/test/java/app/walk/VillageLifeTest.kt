/*
 * Robolectric tests start the app's main activity in an 800 x 1000 view, advance the main looper's
 * clock, and read the village life part's actors: which ones exist, where they stand, which
 * scripts drive them and which Spine animations play as time passes. In VillageLifeTest, start()
 * must run first in every test, because it fills the win field that the tap test reads later. All
 * waiting goes through runUntil, which checks a condition between 250 ms steps of the looper.
 * ChickenFlock turns the flock's private day switch on by reflection. ChickenFlockRulesTest checks
 * the flock's send and scare rules on birds the test moves by hand.
 */
package app.walk

import android.content.Intent
import android.os.Looper
import android.view.View
import app.main.MainFragment
import app.skel.GrandpaActorScript
import app.skel.PastureHorse
import app.spine.ActorModel
import app.vehicles.TractorActor
import app.vehicles.TractorScheduler
import bird.Bird
import game.fetch.DogScriptBase
import game.fetch.FetchGameBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import pasture.PastureAnimal
import pasture.PastureBehavior
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineObject
import time.TimeUtils
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.MainWindow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VillageLifeTest {
    /**
     * Set by start(). It is lateinit, so reading it before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var win: MainWindow

    /** Starts the program the launcher's way and shows the village 800 x 1000. */
    private fun start(): VillageLifePart {
        val intent = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its current fragment and window exist when the next line reads them.
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        win = (c.get().getCurrentFragment() as MainFragment).win
        // Exact 800 x 1000 specs fix the view size that the later screen checks rely on, such as x
        // in 0..800 or the edges at 1 and 799.
        win.view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, 800, 1000)
        // Half a second on the looper lets posted startup work run before the life part is read.
        run(500)
        // The cast throws ClassCastException if the screen's landscape controller is another kind.
        return (win.screenHost.screen.landscapeController as LandscapeController).life
    }

    /**
     * Advances the main looper's clock by ms and runs every task due in that span; all timing in
     * these tests goes through it.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the clock in steps until the condition holds; false if it never did within the time. */
    private fun runUntil(ms: Long, condition: () -> Boolean): Boolean {
        var t = 0L
        while (t < ms) {
            if (condition()) return true
            run(250)
            t += 250
        }
        // A last check after the final step. For ms = 1000 the condition is tested at 0, 250, 500
        // and 750 ms, and here at 1000 ms.
        return condition()
    }

    /**
     * Only children that are ActorModel count; other display objects in the container are skipped.
     */
    private fun VillageLifePart.actors() = contentContainer.children.filterIsInstance<ActorModel>()
    /**
     * single throws when no actor or more than one has the name, so it is used only for unique
     * names, never for chicken.
     */
    private fun VillageLifePart.actor(name: String) = actors().single { it.name == name }
    private fun ActorModel.spine() = content as SpineObject
    /**
     * Reads track 0 only; when that track plays nothing, any comparison simply fails instead of
     * throwing.
     */
    private fun ActorModel.animation() = spine().state.getCurrent(0)?.animationName ?: ""

    @Test
    fun theLifePartBuildsAndPlacesItsActorsWithTheirScripts() {
        val life = start()
        val names = life.actors().map { it.name }
        for (n in listOf("door", "well_spn", "stump_spn", "tree_spn", "tree_add_spn", "grandpa", "dog", "horse", "cow", "pig", "tractor")) {
            assertTrue(n, n in names)
        }
        // There are four or five chickens, so their count is checked rather than each name.
        assertTrue(names.count { it == "chicken" } in 4..5)
        assertTrue(life.actors().all { it.isReady })
        val route = life.villageLandscape.getSceneState()
        // The stump and the well stand 2 units deeper than the y of their route nodes, checked to
        // within 0.01.
        assertEquals(route.getNode(35).position.y + 2, life.actor("stump_spn").worldZ, 0.01f)
        assertEquals(route.getNode(33).position.y + 2, life.actor("well_spn").worldZ, 0.01f)
        assertEquals(456f, life.actor("door").worldZ, 0.01f)
        assertTrue(life.actor("dog").script is DogScriptBase)
        assertTrue(life.actor("horse").script is GrandpaActorScript)
        assertTrue(life.actor("cow").script is PastureBehavior)
        assertTrue(life.actor("tractor").script is TractorScheduler)
        assertTrue(life.actors().filter { it.name == "chicken" }.all { it.script is Bird })
        assertFalse("the pig waits hidden for the grandpa's scenes", life.actor("pig").isVisible)
        assertEquals(life.mainActor, life.actor("grandpa"))
    }

    @Test
    fun aTapOnTheGrandpaCyclesHisSkins() {
        val life = start()
        val grandpa = life.actor("grandpa")
        // His own script walks him; here he stands in the yard.
        grandpa.worldX = -250f
        grandpa.worldZ = 380f
        // A 100 ms step runs before his screen x and y are read for the taps.
        run(100)
        val stage = win.view.renderer.stage
        val skins = mutableListOf<String?>()
        repeat(6) {
            val x = grandpa.x
            // The tap goes 10 units above his anchor point.
            val y = grandpa.y - 10f
            // Each DOWN and UP pair is one tap. The skin is read right after it with no looper
            // step, so the change must take effect during dispatch.
            stage.dispatchMotion(RsMotionEvent(RsMotionEvent.DOWN, x, y))
            stage.dispatchMotion(RsMotionEvent(RsMotionEvent.UP, x, y))
            skins.add(grandpa.spine().skeleton.getSkin())
        }
        // Six taps give five skins and then the first one again, so the cycle holds five skins and
        // wraps around.
        assertEquals(listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "holiday"), skins)
    }

    @Test
    fun theTreeSwaysAndStormsWithTheWind() {
        val life = start()
        val tree = life.actor("tree_spn").spine()
        val treeAdd = life.actor("tree_add_spn").spine()
        val weather = YoModel.mainLocation.weather.current
        // The wind speed is set through its JSON form, the value 12 as a string, and onChange is
        // dispatched so the tree reacts to it.
        weather.weather.wind.speed.reflectJson(kotlinx.serialization.json.JsonObject(mapOf("value" to kotlinx.serialization.json.JsonPrimitive("12"))))
        weather.onChange.dispatch()
        // s = 12² × 0.6125 / 137.8125 = 0.64: the sway runs at 0.5 + 1.1 s, the storm at its second level.
        assertEquals(0.5f + 0.64f * 1.1f, tree.state.getCurrent(1).timeScale, 0.001f)
        assertEquals(-0.64f, tree.state.getCurrent(1).alpha, 0.001f)
        // Only the suffix is checked, because the clip may end in storm_snow2 or storm_leaf2.
        assertTrue(treeAdd.state.getCurrent(0).animationName!!.endsWith("storm_snow2") || treeAdd.state.getCurrent(0).animationName!!.endsWith("storm_leaf2"))
        weather.weather.wind.speed.reflectJson(kotlinx.serialization.json.JsonObject(mapOf("value" to kotlinx.serialization.json.JsonPrimitive("2"))))
        weather.onChange.dispatch()
        assertFalse("a calm lets the storm run out", treeAdd.state.getCurrent(0).loop)
        run(2000)
        weather.weather.wind.speed.reflectJson(kotlinx.serialization.json.JsonObject(mapOf("value" to kotlinx.serialization.json.JsonPrimitive("12"))))
        weather.onChange.dispatch()
        assertTrue("the storm at its old level starts again", treeAdd.state.getCurrent(0)?.loop == true)
    }

    @Test
    fun chickensPeckAndGoToTheCoopAtNight() {
        val life = start()
        val chickens = life.actors().filter { it.name == "chicken" }
        // Within 20 s, at least one chicken must play peck/default.
        assertTrue(runUntil(20000) { chickens.any { it.animation() == "peck/default" } })
        // The flock is out half the days; this day it is.
        ChickenFlock.enable(life.chickenFlock)
        val route = life.villageLandscape.getSceneState()
        // Nodes 27 and 28 of the scene route are what this test counts as the coop.
        val coop = listOf(27, 28).map { route.getNode(it).position }
        // A chicken is at the coop if it is within 40 units of either node. For example, an offset
        // of 30 by 24 gives about 38.4, so it counts.
        fun atCoop(c: ActorModel) = coop.any { Math.hypot((it.x - c.worldX).toDouble(), (it.y - c.worldZ).toDouble()) < 40 }
        nightFall()
        // Chickens already at the coop when night falls are left out, so the later check needs one
        // of the others to arrive.
        val out = chickens.filter { !atCoop(it) }
        assertTrue(out.isNotEmpty())
        // Those at their place go in within half a minute; at the latest the show phase ends at 10 minutes.
        assertTrue(runUntil(11 * 60000L) { out.any { atCoop(it) } })
    }

    private fun nightFall() {
        val moment = YoModel.mainMoment
        // Start of the current GMT day: now minus its remainder by DAY_MS. floorMod keeps that
        // remainder non-negative.
        val day = TimeUtils.now() - Math.floorMod(TimeUtils.now(), TimeUtils.DAY_MS)
        // Tries each whole hour of that day in order, setting the moment to it, until the astro
        // model reports night. first throws NoSuchElementException if none of the 24 hours is
        // night.
        val gmt = (0 until 24).map { day + it * 3600000L }.first {
            moment.moment.setGmt(it)
            moment.astro.isNight()
        }
        moment.moment.setGmt(gmt)
    }

    @Test
    fun theCowEntersGrazesAndLeaves() {
        val life = start()
        val cow = life.actor("cow")
        val behavior = cow.script as PastureBehavior
        // The cow counts as present once the behaviour's sub-script is a PastureAnimal; the test
        // waits up to 40 s.
        assertTrue(runUntil(40000) { behavior.subScript is PastureAnimal })
        run(100)
        assertTrue("it comes in at an edge of the view", cow.x < 1f || cow.x > 799f)
        // It steps and pinches grass (the "pasture/" clips, on its body or grass track) while it stays.
        val grazing = { (0..2).any { cow.spine().state.getCurrent(it)?.animationName?.startsWith("pasture/") == true } }
        // Waits up to ten minutes for a grazing clip.
        assertTrue("it grazes", runUntil(600000) { grazing() })
        assertTrue("it walked onto the pasture", cow.x in 0f..800f)
        // After three minutes it walks off the pasture to its exit and is gone; the next one comes later.
        assertTrue("it leaves", runUntil(420000) { behavior.subScript !is PastureAnimal })
        // Once the cow has left, the behaviour waits in a WaitScript.
        assertTrue(behavior.subScript is script.WaitScript)
    }

    @Test
    fun theDogRunsInAndIdles() {
        val life = start()
        val dog = life.actor("dog")
        val script = dog.script as DogScriptBase
        // The dog is in play once its script has a fetch game, within 40 s.
        assertTrue(runUntil(40000) { script.fetchGame != null })
        run(100)
        val x0 = dog.worldX
        assertTrue("it runs in and idles", runUntil(180000) { dog.animation().startsWith("idle/") })
        // Its world x must have moved more than 1 unit from where the game began.
        assertNotEquals(x0, dog.worldX, 1f)
        assertTrue("it idles in the view", dog.x in 0f..800f)
    }

    @Test
    fun theTractorPassesAndTheHorseComes() {
        val life = start()
        val tractor = life.actor("tractor")
        val scheduler = tractor.script as TractorScheduler
        // The tractor is driving once the scheduler's sub-script is a TractorActor, within 125 s.
        assertTrue(runUntil(125000) { scheduler.subScript is TractorActor })
        val x0 = tractor.worldX
        run(5000)
        // Five seconds must move it more than 10 world units.
        assertNotEquals(x0, tractor.worldX, 10f)
        assertTrue("it drives through and is gone", runUntil(120000) { scheduler.subScript !is TractorActor })
        val horse = life.actor("horse")
        // The horse counts only when it has a PastureHorse sub-script and its screen x is strictly
        // inside the view's edges.
        assertTrue("the horse comes into the view", runUntil(120000) { horse.script!!.subScript is PastureHorse && horse.x in 1f..799f })
    }

    @Test
    fun debugCommandsStartWhatTheyName() {
        val life = start()
        // handleCommand returns true for a name it knows. The 100 ms steps after the calls let the
        // started scripts take over before the checks.
        assertTrue(life.handleCommand("cow"))
        run(100)
        assertTrue((life.actor("cow").script as PastureBehavior).subScript is PastureAnimal)
        assertTrue(life.handleCommand("dog"))
        // The dog's fetch game is checked right away, with no step.
        assertTrue((life.actor("dog").script as DogScriptBase).fetchGame is FetchGameBehavior)
        assertTrue(life.handleCommand("tractor"))
        run(100)
        assertTrue(life.actor("tractor").script!!.subScript is TractorActor)
        assertTrue(life.handleCommand("horse"))
        run(100)
        assertTrue(life.actor("horse").script!!.subScript is PastureHorse)
        // The whole landscape's command channel reaches the life part.
        assertTrue(life.villageLandscape.getStateHost().content.handleCommand("cow"))
        // An unknown command returns false.
        assertFalse(life.handleCommand("no such command"))
    }
}

/** Test access to the flock's day switch (it is out on a random half of the days). */
private object ChickenFlock {
    /**
     * Looks up the private enabled field on ChickenManager, makes it accessible and sets it to
     * true. It throws NoSuchFieldException if the class has no such field.
     */
    fun enable(flock: bird.ChickenManager) {
        val f = bird.ChickenManager::class.java.getDeclaredField("enabled")
        f.isAccessible = true
        f.setBoolean(flock, true)
    }
}

/**
 * Tests the flock's rules on birds placed by hand. Its own start() idles 3 s, longer than the 500
 * ms in VillageLifeTest, and keeps the window local.
 */
@RunWith(RobolectricTestRunner::class)
class ChickenFlockRulesTest {
    private fun start(): VillageLifePart {
        val intent = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val win = (c.get().getCurrentFragment() as MainFragment).win
        win.view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, 800, 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        return (win.screenHost.screen.landscapeController as LandscapeController).life
    }

    /**
     * Returns the Bird script of every chicken actor, in container order; the cast throws if a
     * chicken has another script.
     */
    private fun birds(life: VillageLifePart) =
        life.contentContainer.children.filterIsInstance<ActorModel>().filter { it.name == "chicken" }.map { it.script as Bird }

    @Test
    fun onlyChickensWithin100UnitsAreSentToASpot() {
        val life = start()
        val route = life.villageLandscape.getSceneState()
        val spot = route.getNode(34).position
        val birds = birds(life)
        // One bird 60 units from the spot, the others 150 and more.
        birds.forEachIndexed { i, b -> b.actor.worldX = spot.x + if (i == 0) 60f else 150f + i * 10f; b.actor.worldZ = spot.y }
        life.chickenFlock.sendChickensTo(34)
        // A bird sent runs off at once (START_RUN, 1001); the others go on as they were.
        assertEquals(1001, birds[0].state)
        // Every other bird must not be in state 1001.
        for (i in 1 until birds.size) assertNotEquals("bird $i stays", 1001, birds[i].state)
    }

    @Test
    fun aScareAtAPointLeavesThePointAsItWasAndReachesEveryBirdNearIt() {
        val life = start()
        val birds = birds(life)
        val first = birds.first().actor
        // All birds stand at one spot; the scare is at that spot on the screen.
        for (b in birds) { b.actor.worldX = first.worldX; b.actor.worldZ = first.worldZ }
        // A 50 ms step runs before the first bird's screen position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val p = first.parent!!.localToGlobal(rs.lib.mp.pixi.Point(first.x, first.y))
        val x = p.x
        val y = p.y
        // applyInRect gets the point object itself; the next two asserts check that it did not
        // change p's x and y in place.
        life.chickenFlock.applyInRect(p, 100f)
        assertEquals(x, p.x, 0.001f)
        assertEquals(y, p.y, 0.001f)
        // Every bird, all stacked at that point, must be in state 1001.
        assertTrue(birds.all { it.state == 1001 })
    }
}
