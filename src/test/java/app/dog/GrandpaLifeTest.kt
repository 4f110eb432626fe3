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
import script.WaitScript
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.window.MainWindow
import java.time.Duration

/** The grandpa's own script: idle waits and scenes, the climate table, the door, the horse cart, the commands. */
@RunWith(RobolectricTestRunner::class)
class GrandpaLifeTest {
    private lateinit var win: MainWindow

    /** Starts the program the launcher's way and shows the village 800 x 1000 (as VillageLifeTest). */
    private fun start(): VillageLifePart {
        val intent = Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        win = (c.get().getCurrentFragment() as MainFragment).win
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

    private fun VillageLifePart.actors() = contentContainer.children.filterIsInstance<ActorModel>()
    private fun VillageLifePart.actor(name: String) = actors().single { it.name == name }
    private fun VillageLifePart.grandpa() = actor("grandpa").script as AnimalBehavior

    @Test
    fun heAlternatesIdleWaitsWithScenes() {
        val life = start()
        val behavior = life.grandpa()
        assertTrue("a scene starts", runUntil(120_000) { behavior.currentAction is GrandpaActor })
        val scene = behavior.currentAction!!
        scene.finish()
        assertTrue("the end of $scene starts an idle wait", behavior.currentAction is WaitScript)
        assertTrue("after the wait another scene starts", runUntil(120_000) { behavior.currentAction is GrandpaActor })
        assertTrue(behavior.currentAction !== scene)
    }

    @Test
    fun everySceneHeCanPickHasItsClimateEntry() {
        val profiles = ClimateProfiles.INSTANCE.getProfiles()
        val scenes = listOf(PeepScene, BenchSitBehavior, WinterFishingScene, Fisherman, WellBehavior, MiniSceneBehavior,
            WorkoutCharacter, SunbatheBehavior, BasketScene, BenchFullBehavior, ArtistActor, SkiActor, Skater, SnowmanActor,
            DuckSwimmingState, WoodcutterCreature, DogCreature, DiggingActor, ShamanScene, AppleTreeActor, MowerScene,
            SledScene, CreatureIdleBehavior)
        for (s in scenes) assertTrue("$s", profiles[s] is YoScriptCondition)
        val ski = profiles[SkiActor] as YoScriptCondition
        assertEquals(listOf("winter"), ski.seasons)
        assertTrue("snow does not stop the ski run", ski.ignorePrecip)
        val shaman = profiles[ShamanScene] as YoScriptCondition
        assertEquals(listOf("clear"), shaman.clouds)
        assertFalse("rain stops the rain dance's pick", shaman.ignorePrecip)
        val sunbathe = profiles[SunbatheBehavior] as YoScriptCondition
        assertEquals(10..18, sunbathe.hour)
        assertEquals(16, sunbathe.temp.first)
    }

    @Test
    fun theSeasonGatesWhatHePicks() {
        val life = start()
        val behavior = life.grandpa()
        val season = life.villageLandscape.context.getDay().getSeasonId()
        val profiles = ClimateProfiles.INSTANCE.getProfiles()
        repeat(40) {
            behavior.tryNextAction()
            val scene = behavior.currentAction
            if (scene is GrandpaActor) {
                val condition = profiles[scene.actorId] as YoScriptCondition
                assertTrue("$scene in $season", season in condition.seasons)
            }
        }
    }

    @Test
    fun aTapOnTheDoorDuringTheIdleWaitGetsHisReaction() {
        val life = start()
        val behavior = life.grandpa()
        behavior.startIdleWait()
        assertTrue(behavior.isBlockedByAction())
        val door = life.actor("door")
        val stage = win.view.renderer.stage
        // A tap somewhere on the door's upper half, whatever its drawn size.
        for (dy in listOf(20f, 60f, 100f, 150f)) {
            if (behavior.currentAction is PeepScene) break
            stage.dispatchMotion(RsMotionEvent(RsMotionEvent.DOWN, door.x, door.y - dy))
            stage.dispatchMotion(RsMotionEvent(RsMotionEvent.UP, door.x, door.y - dy))
        }
        val scene = behavior.currentAction
        assertTrue("$scene", scene is PeepScene)
        assertTrue("the reaction ends into an idle wait", runUntil(300_000) { behavior.currentAction is WaitScript })
    }

    @Test
    fun theCartTakesHimOnlyWhileHeWaitsIdle() {
        val life = start()
        val behavior = life.grandpa()
        behavior.startIdleWait()
        val horse = life.actor("horse").script as GrandpaActorScript
        horse.runSeasonStep(2)
        assertTrue("he rides", runUntil(10_000) { behavior.isBusy })
        behavior.tryNextAction()
        assertTrue("a ride blocks new scenes", behavior.currentAction is WaitScript)
        assertTrue("the ride ends", runUntil(600_000) { !behavior.isBusy })
    }

    @Test
    fun theDebugCommandsStartTheirScenes() {
        val life = start()
        val behavior = life.grandpa()
        val winter = life.villageLandscape.context.getDay().getSeasonId() == "winter"
        val commands = listOf("artist" to ArtistActor::class, "fish" to (if (winter) WinterFishingScene::class else Fisherman::class),
            "scythe" to MowerScene::class, "tamburin" to ShamanScene::class, "bucket" to WellBehavior::class,
            "swim" to DuckSwimmingState::class, "duck" to DuckSwimmingState::class, "snowman" to SnowmanActor::class,
            "a" to SnowmanActor::class, "tree" to AppleTreeActor::class, "sleigh" to SledScene::class, "ski" to SkiActor::class,
            "skating" to Skater::class, "bench" to BenchFullBehavior::class, "spade" to DiggingActor::class,
            "axe" to WoodcutterCreature::class, "yoga" to WorkoutCharacter::class, "sunbathe" to SunbatheBehavior::class,
            "thinking" to MiniSceneBehavior::class, "mushroom" to BasketScene::class, "house" to CreatureIdleBehavior::class)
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
        life.handleCommand("dog")
        life.handleCommand("dog_play")
        val scene = behavior.currentAction
        assertTrue("$scene", scene is DogCreature)
        assertEquals(3, dog.mode)
        assertTrue("the fetch game plays", runUntil(60_000) { dog.fetchGame?.isFetchActive() == true })
        assertTrue("he throws the stick", runUntil(120_000) { (scene as DogCreature).state in 2001..2002 })
    }

    @Test
    fun heStopsListeningToTheWeatherWhenHisScriptEnds() {
        val life = start()
        val behavior = life.grandpa()
        val weather = YoModel.mainLocation.weather.current
        behavior.cancel()
        val mood = behavior.animalState.mood
        repeat(5) { weather.onChange.dispatch() }
        assertEquals(mood, behavior.animalState.mood, 0f)
    }
}
