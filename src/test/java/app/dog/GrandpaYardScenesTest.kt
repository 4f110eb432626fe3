/*
 * Runs the mowing, digging, apple-tree and fishing scenes directly on the village's grandpa actor.
 * Each test launches MainActivity and lays the window out at 800 x 1000. It then builds each scene
 * with a fresh AnimalBehavior for the same actor and hands it to play. play starts the scene with
 * runScript and advances the looper in 250 ms steps for up to eight minutes, collecting animation
 * names from Spine track 0. It then asserts that the scene has stopped and the grandpa is no
 * longer visible. Scenes in one test run one after another, each waiting for the previous one to
 * end.
 */
package app.dog

import android.content.Intent
import android.os.Looper
import android.view.View
import app.main.MainFragment
import app.spine.ActorModel
import app.walk.LandscapeController
import app.walk.VillageLifePart
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.spine.SpineObject
import yo.activity.MainActivity
import yo.lib.mp.window.MainWindow
import java.time.Duration

/** The mowing, digging, apple-tree and fishing scenes, run on the village's grandpa, end at home. */
@RunWith(RobolectricTestRunner::class)
class GrandpaYardScenesTest {
    private lateinit var win: MainWindow

    /** Starts the program the launcher's way and shows the village 800 x 1000. */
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

    /**
     * single throws unless exactly one ActorModel is named grandpa.
     */
    private fun VillageLifePart.grandpa() = contentContainer.children.filterIsInstance<ActorModel>().single { it.name == "grandpa" }

    /** Runs the scene on the grandpa until it ends; returns the clips his track 0 played. */
    private fun play(grandpa: ActorModel, scene: GrandpaActor): Set<String> {
        // LinkedHashSet drops repeated clips but keeps first-play order, which makes the failure
        // message readable.
        val seen = LinkedHashSet<String>()
        grandpa.runScript(scene)
        // The test fails at once if runScript did not leave the scene running.
        assertTrue(scene.isRunning)
        // Each scene leaves after 3 minutes at the latest, then walks home.
        val ended = runUntil(8 * 60000L) {
            (grandpa.content as SpineObject).state.getCurrent(0)?.animationName?.let { seen.add(it) }
            // The cast to SpineObject throws if the actor's content is not Spine. getCurrent(0)
            // may be null between clips, and those polls add nothing.
            !scene.isRunning
        }
        assertTrue("the scene ends (last state ${scene.state}, played $seen)", ended)
        // The grandpa counts as home when he is not visible. This is checked once, after the scene
        // stops.
        assertFalse("he is home", grandpa.isVisible)
        return seen
    }

    @Test
    fun mowingDiggingAndTheAppleTreeEndAtHome() {
        val life = start()
        val grandpa = life.grandpa()
        // One WoodcutterMood, built from the grandpa's landscapeView, is shared by the three
        // scenes.
        val mood = WoodcutterMood(grandpa.landscapeView)
        val mowed = play(grandpa, MowerScene(AnimalBehavior(grandpa), grandpa, mood))
        assertTrue(mowed.toString(), mowed.any { it.startsWith("mow/") })
        // play returns only after the previous scene has stopped, so each scene starts with the
        // grandpa already home.
        play(grandpa, DiggingActor(AnimalBehavior(grandpa), grandpa, mood))
        play(grandpa, AppleTreeActor(AnimalBehavior(grandpa), grandpa, mood))
    }

    @Test
    fun theFishermanFishesAtThePondAndGoesHome() {
        val life = start()
        val grandpa = life.grandpa()
        val fished = play(grandpa, Fisherman(AnimalBehavior(grandpa), grandpa, 0))
        // At least one fishing_ clip other than fishing_start is required, so fishing_start alone
        // cannot satisfy both parts.
        assertTrue(fished.toString(), "fishing_start" in fished && fished.any { it.startsWith("fishing_") && it != "fishing_start" })
    }
}
