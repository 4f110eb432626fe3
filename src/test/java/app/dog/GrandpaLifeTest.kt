/*
 * Drives the whole program under Robolectric and checks the grandpa's script from outside. It
 * covers which scenes the script picks under a given mood, season and weather, and that each scene
 * runs to its end state 5 and leaves him home. It also covers how the door, the horse cart, the
 * debug commands and the dog reach into his script. Each test calls start() first, which also sets
 * win, then advances the main looper's clock by hand with run and runUntil while it samples the
 * actors. The home clock and weather belong to the shared model, so each change a test makes to
 * them is paired with an entry in undo.
 */
package app.dog

import android.content.Intent
import android.os.Looper
import android.view.View
import app.main.MainFragment
import app.skel.GrandpaActorScript
import app.spine.ActorModel
import app.walk.ClimateProfiles
import app.walk.LandscapeController
import app.walk.VillageLifePart
import app.walk.YoScriptCondition
import game.fetch.DogScriptBase
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineObject
import script.WaitScript
import time.TimeUtils
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.MainWindow
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

/** The grandpa's own script: idle waits and scenes, the climate table, the door, the horse cart, the commands. */
@RunWith(RobolectricTestRunner::class)
class GrandpaLifeTest {
    private lateinit var win: MainWindow
    /**
     * Restore steps for the shared model, added by a test right before it changes something.
     * putBackTheModel runs them newest first, so when a test moves the clock and then the weather,
     * the weather is put back before the clock.
     */
    private val undo = mutableListOf<() -> Unit>()

    /** The home clock and weather are the program's own, kept for the next tests: put back what a test set. */
    @After
    fun putBackTheModel() = undo.asReversed().forEach { it() }

    /** Starts the program the launcher's way and shows the village 800 x 1000 (as VillageLifeTest). */
    private fun start(): VillageLifePart {
        val intent = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // setup() takes the activity through create, start and resume; its current fragment must
        // be a MainFragment for the window to be read.
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        win = (c.get().getCurrentFragment() as MainFragment).win
        // Exact measure specs and the layout call give the window a fixed 800 x 1000 size without
        // a real screen.
        win.view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        win.view.layout(0, 0, 800, 1000)
        // Half a second of looper time is idled before the life part is read from the landscape
        // controller.
        run(500)
        return (win.screenHost.screen.landscapeController as LandscapeController).life
    }

    /**
     * Advances Robolectric's paused main looper by ms, running each task and delayed post that
     * falls due in that span.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls condition every 250 ms of looper time for up to ms. For ms = 1000 it checks at 0, 250,
     * 500 and 750, then once more after the clock reaches 1000. A state that begins and ends
     * between two checks is never seen, so the conditions here test lasting states or changes of
     * identity.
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

    /**
     * Only ActorModel children count; other display objects in the content container are skipped.
     */
    private fun VillageLifePart.actors() = contentContainer.children.filterIsInstance<ActorModel>()
    /**
     * single throws when no actor or more than one has the name, so a missing or doubled actor
     * fails the test at once.
     */
    private fun VillageLifePart.actor(name: String) = actors().single { it.name == name }
    /**
     * Fails with a cast error if the grandpa actor's script is not an AnimalBehavior.
     */
    private fun VillageLifePart.grandpa() = actor("grandpa").script as AnimalBehavior

    @Test
    fun heLeavesTheHouseAndComesBackBetweenIdleWaits() {
        val life = start()
        val behavior = life.grandpa()
        val grandpa = life.actor("grandpa")
        val body = grandpa.content as SpineObject
        // Two scenes of his own picking, each run by the clock alone to its end at home (none stays waiting for the door).
        repeat(2) {
            // The first round waits through the idle wait before his first pick; the second waits
            // through the one after the first scene ends.
            assertTrue("a scene starts", runUntil(120_000) { behavior.currentAction is GrandpaActor })
            val scene = behavior.currentAction as GrandpaActor
            val x0 = grandpa.worldX
            var out = false
            assertTrue("$scene returns", runUntil(900_000) {
                // He counts as out only once his body is fully opaque and more than 10 units from
                // where the scene found him. The end check compares the current action by
                // identity, so a new scene of the same class still counts as the end.
                if (body.alpha == 1f && abs(grandpa.worldX - x0) > 10f) out = true
                behavior.currentAction !== scene
            })
            assertTrue("$scene took him out", out)
            assertEquals("$scene ran to its end", 5, scene.state)
            // Alpha 0 on his body is how this test tells he is back inside.
            assertEquals("$scene left him in the house", 0f, body.alpha, 0f)
            assertTrue("an idle wait follows $scene", behavior.currentAction is WaitScript)
        }
    }

    /** Sets the home location's clock to local noon of the 13th of the month (0-based), so it is day. */
    private fun setNoon(month: Int) {
        // mainMoment is shared with the rest of the program, so its current GMT is saved for undo
        // before any change.
        val moment = YoModel.mainMoment.moment
        val gmt = moment.gmt
        undo.add { moment.setGmt(gmt) }
        // Midnight UTC of the chosen day in month (0-based, as Calendar.JULY), built on a cleared
        // calendar so no field of the current time leaks in.
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, month, 13) }.timeInMillis
        // Tries the 24 whole hours from that midnight and keeps the first whose local hour at home
        // is 12. The predicate calls setGmt as it tests, and the outer setGmt sets the winner once
        // more. A home time zone with no whole-hour noon in that span would make first throw
        // NoSuchElementException.
        moment.setGmt((0 until 24).map { day + it * 3600000L }.first { moment.setGmt(it); TimeUtils.getHour(moment.getLocalTime()) == 12 })
        // A second of looper time passes before the test reads anything that depends on the new
        // time.
        run(1000)
    }

    /**
     * Wraps v as {"value": v} for reflectJson; null gives an empty object, which lets the undo
     * step pass back a saved mode that is null.
     */
    private fun value(v: String?) = JsonObject(if (v == null) emptyMap() else mapOf("value" to JsonPrimitive(v)))

    /** The scenes his script starts in [n] picks. */
    private fun picks(behavior: AnimalBehavior, n: Int) = (1..n).map { behavior.tryNextAction(); behavior.currentAction }

    @Test
    fun theMoodStageChoosesWhatHePicks() {
        val life = start()
        setNoon(Calendar.JULY)
        val behavior = life.grandpa()
        // reduceMood(1f) must bring the stage to 0 and addMood(1f) to 3, as the asserts check
        // before each batch of picks.
        behavior.animalState.reduceMood(1f)
        assertEquals(0, behavior.animalState.getMoodStage())
        // At stage 0, all ten picks must be PeepScene.
        val low = picks(behavior, 10)
        assertTrue("$low", low.all { it is PeepScene })
        behavior.animalState.addMood(1f)
        assertEquals(3, behavior.animalState.getMoodStage())
        // Twenty picks at stage 3 must include a GrandpaActor and none of the five kinds listed.
        val high = picks(behavior, 20)
        assertTrue("$high", high.none { it is PeepScene || it is Fisherman || it is WellBehavior || it is MiniSceneBehavior || it is ArtistActor })
        assertTrue("$high", high.any { it is GrandpaActor })
    }

    @Test
    fun theSeasonAndWeatherGateWhatHePicks() {
        val life = start()
        // Noon in July: the asserts confirm summer and daylight at home before the weather is
        // changed.
        setNoon(Calendar.JULY)
        val context = life.villageLandscape.context
        assertEquals("summer", context.getDay().getSeasonId())
        assertFalse(context.lighting.isNight())
        val behavior = life.grandpa()
        behavior.animalState.addMood(1f)
        val weather = context.getWeather()
        // The current clouds, precipitation mode and temperature are read before the first change.
        // The undo step writes them back, the last two through reflectJson as value() strings.
        val (clouds, mode, temperature) = Triple(weather.sky.clouds, weather.sky.precipitation.mode, weather.temperature.value)
        undo.add {
            weather.sky.clouds = clouds
            weather.sky.precipitation.reflectJson(value(mode))
            weather.temperature.reflectJson(value(temperature.toString()))
        }
        weather.sky.clouds = "clear"
        weather.sky.precipitation.reflectJson(value("no"))
        weather.temperature.reflectJson(value("25"))
        // 150 picks give scenes that are not picked every time a chance to show up in the any
        // checks.
        val fine = picks(behavior, 150)
        assertTrue("the rain dance in clear weather", fine.any { it is ShamanScene })
        // Noon lies in the sunbathe hours 10..18, and 25 is above the 16 that starts its
        // temperature range, both read in everySceneHeCanPickHasItsClimateEntry.
        assertTrue("sunbathing at 25 degrees", fine.any { it is SunbatheBehavior })
        assertTrue("no winter scene in summer", fine.none { it is SledScene || it is SkiActor || it is Skater || it is SnowmanActor || it is WinterFishingScene })
        weather.sky.precipitation.reflectJson(value("rain"))
        // Rain shuts out the rain dance, whose condition does not ignore precipitation, and 5 is
        // below the sunbathe minimum of 16.
        weather.temperature.reflectJson(value("5"))
        val wet = picks(behavior, 150)
        assertTrue("no rain dance in the rain", wet.none { it is ShamanScene })
        assertTrue("no sunbathing at 5 degrees", wet.none { it is SunbatheBehavior })
        assertTrue(wet.any { it is GrandpaActor })
    }

    @Test
    fun everySceneHeCanPickHasItsClimateEntry() {
        // Reads the climate table directly; this test starts no activity.
        val profiles = ClimateProfiles.INSTANCE.getProfiles()
        val scenes = listOf(PeepScene, BenchSitBehavior, WinterFishingScene, Fisherman, WellBehavior, MiniSceneBehavior,
            WorkoutCharacter, SunbatheBehavior, BasketScene, BenchFullBehavior, ArtistActor, SkiActor, Skater, SnowmanActor,
            DuckSwimmingState, WoodcutterCreature, DogCreature, DiggingActor, ShamanScene, AppleTreeActor, MowerScene,
            SledScene, CreatureIdleBehavior)
        // A scene with no entry, or with an entry of another type, fails with that scene's name.
        for (s in scenes) assertTrue("$s", profiles[s] is YoScriptCondition)
        val ski = profiles[SkiActor] as YoScriptCondition
        assertEquals(listOf("winter"), ski.seasons)
        // ignorePrecip is true for the ski run, so snow on a winter day does not rule it out.
        assertTrue("snow does not stop the ski run", ski.ignorePrecip)
        val shaman = profiles[ShamanScene] as YoScriptCondition
        assertEquals(listOf("clear"), shaman.clouds)
        assertFalse("rain stops the rain dance's pick", shaman.ignorePrecip)
        val sunbathe = profiles[SunbatheBehavior] as YoScriptCondition
        assertEquals(10..18, sunbathe.hour)
        // temp.first reads the low end of the sunbathe temperature range.
        assertEquals(16, sunbathe.temp.first)
    }

    @Test
    fun aTapOnTheDoorDuringTheIdleWaitGetsHisReaction() {
        val life = start()
        val behavior = life.grandpa()
        // The idle wait must block his script before the taps, since the door reaction is checked
        // during it.
        behavior.startIdleWait()
        assertTrue(behavior.isBlockedByAction())
        val door = life.actor("door")
        val stage = win.view.renderer.stage
        // A tap somewhere on the door's upper half, whatever its drawn size.
        for (dy in listOf(20f, 60f, 100f, 150f)) {
            // Stops once the reaction has started, so later taps do not reach the running scene.
            if (behavior.currentAction is PeepScene) break
            // Each tap is a DOWN then an UP at the same point, sent straight to the renderer's
            // stage. The point rises from the door's y by dy, trying a larger offset only when the
            // smaller one started nothing.
            stage.dispatchMotion(RsMotionEvent(RsMotionEvent.DOWN, door.x, door.y - dy))
            stage.dispatchMotion(RsMotionEvent(RsMotionEvent.UP, door.x, door.y - dy))
        }
        val scene = behavior.currentAction
        assertTrue("$scene", scene is PeepScene)
        // The reaction must give way to a WaitScript within five minutes of looper time.
        assertTrue("the reaction ends into an idle wait", runUntil(300_000) { behavior.currentAction is WaitScript })
    }

    @Test
    fun theCartTakesHimOnlyWhileHeWaitsIdle() {
        val life = start()
        val behavior = life.grandpa()
        behavior.startIdleWait()
        val horse = life.actor("horse").script as GrandpaActorScript
        // The ride is started from the horse's GrandpaActorScript, not from his own script.
        horse.runSeasonStep(2)
        assertTrue("he rides", runUntil(10_000) { behavior.isBusy })
        // A pick tried mid-ride must leave the WaitScript in place.
        behavior.tryNextAction()
        assertTrue("a ride blocks new scenes", behavior.currentAction is WaitScript)
        assertTrue("the ride ends", runUntil(600_000) { !behavior.isBusy })
        val grandpa = life.actor("grandpa")
        // Once the ride is over, his body's parent must be his own actor, compared by identity.
        assertTrue("his body is back in his actor", (grandpa.content as SpineObject).parent === grandpa)
    }

    @Test
    fun theDebugCommandsStartTheirScenes() {
        val life = start()
        val behavior = life.grandpa()
        // The fish command maps to a different scene in winter, so the expected kind depends on
        // the home season at start.
        val winter = life.villageLandscape.context.getDay().getSeasonId() == "winter"
        val commands = listOf("artist" to ArtistActor::class, "fish" to (if (winter) WinterFishingScene::class else Fisherman::class),
            "scythe" to MowerScene::class, "tamburin" to ShamanScene::class, "bucket" to WellBehavior::class,
            "swim" to DuckSwimmingState::class, "duck" to DuckSwimmingState::class, "snowman" to SnowmanActor::class,
            "a" to SnowmanActor::class, "tree" to AppleTreeActor::class, "sleigh" to SledScene::class, "ski" to SkiActor::class,
            "skating" to Skater::class, "bench" to BenchFullBehavior::class, "spade" to DiggingActor::class,
            "axe" to WoodcutterCreature::class, "yoga" to WorkoutCharacter::class, "sunbathe" to SunbatheBehavior::class,
            "thinking" to MiniSceneBehavior::class, "mushroom" to BasketScene::class, "house" to CreatureIdleBehavior::class)
        // The commands run back to back with no looper time between them, so each must take over
        // from the scene the one before started. handleCommand must also return true for each.
        for ((command, kind) in commands) {
            assertTrue(command, life.handleCommand(command))
            assertTrue("$command starts ${behavior.currentAction}", kind.isInstance(behavior.currentAction))
        }
    }

    @Test
    fun theDogPlaysFetchWithHisThrows() {
        val life = start()
        val behavior = life.grandpa()
        val dog = life.actor("dog").script as DogScriptBase
        // The dog is not in the scene yet: his scene calls it in.
        assertEquals(null, dog.fetchGame)
        // dog_play calls the dog in through his scene; the fetch game exists only after that.
        life.handleCommand("dog_play")
        val scene = behavior.currentAction
        assertTrue("$scene", scene is DogCreature)
        // The dog's mode is checked right after the command, before any looper time passes.
        assertEquals(3, dog.mode)
        assertTrue("the fetch game plays", runUntil(60_000) { dog.fetchGame?.isFetchActive() == true })
        // Each throw plays the throw clip anew on his body.
        val body = life.actor("grandpa").content as SpineObject
        // Holds the track entries seen playing the throw clip. A throw sampled several times adds
        // its entry once, and each new throw adds a new entry.
        val throws = mutableSetOf<Any>()
        assertTrue("the game ends and he goes home", runUntil(900_000) {
            body.state.getCurrent(0)?.takeIf { it.animationName == "dog/throw_stick" }?.let { throws.add(it) }
            behavior.currentAction !== scene
        })
        assertTrue("he throws the stick at least three times: ${throws.size}", throws.size >= 3)
        assertEquals(5, (scene as DogCreature).state)
        // Once his scene is over, the game has ended on the dog's side too.
        assertFalse(dog.fetchGame!!.isFetchActive())
    }

    @Test
    fun heStopsListeningToTheWeatherWhenHisScriptEnds() {
        val life = start()
        val behavior = life.grandpa()
        val weather = YoModel.mainLocation.weather.current
        // Cancelling ends his script, which must also drop its weather listener.
        behavior.cancel()
        val mood = behavior.animalState.mood
        // Five change dispatches on the home location's current weather; the exact match (delta 0)
        // of the mood afterwards shows none of them reached his state.
        repeat(5) { weather.onChange.dispatch() }
        assertEquals(mood, behavior.animalState.mood, 0f)
    }
}
