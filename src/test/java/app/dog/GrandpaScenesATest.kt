/*
 * Starts the program under Robolectric for each test and begins one scene straight on the
 * grandpa's AnimalBehavior. It then advances the main looper until his script moves off that scene
 * and checks that the scene reached end state 5. The helpers are the same as in GrandpaLifeTest,
 * without the undo list, since nothing here changes the shared clock or weather.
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

/** The grandpa's umbrella walk, swim, skating, skiing and workout run from his script to their end. */
@RunWith(RobolectricTestRunner::class)
class GrandpaScenesATest {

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

    /**
     * Advances the paused main looper by ms, running whatever falls due.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Checks every 250 ms of looper time up to ms and once more at the end, returning true as soon
     * as condition holds.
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
    private fun VillageLifePart.grandpa() = actors().single { it.name == "grandpa" }.script as AnimalBehavior

    /** Starts one scene on the grandpa and runs until his script has moved on from it. */
    private fun runsToItsEnd(life: VillageLifePart, kind: Class<*>, ms: Long, startScene: AnimalBehavior.() -> Unit) {
        val behavior = life.grandpa()
        behavior.startScene()
        // The starter lambda must leave the new scene as currentAction, which is kept so it can be
        // compared by identity later.
        val scene = behavior.currentAction
        assertTrue("$scene is a ${kind.simpleName}", kind.isInstance(scene))
        // Waits up to ms of looper time for the current action to be any other object.
        assertTrue("${kind.simpleName} ends", runUntil(ms) { behavior.currentAction !== scene })
        // The cast is needed to read state; a scene that is not a GrandpaActor fails here with a
        // cast error.
        assertEquals("${kind.simpleName} ran to its end state", 5, (scene as GrandpaActor).state)
    }

    @Test
    fun theUmbrellaWalkEnds() {
        runsToItsEnd(start(), CreatureIdleBehavior::class.java, 600_000) { startWanderAction() }
    }

    @Test
    fun theSwimLoadsItsSplashesAndEnds() {
        val life = start()
        // false gives the swim, and true in theDuckFloatEnds gives the duck float, each with 1 as
        // the second argument.
        runsToItsEnd(life, DuckSwimmingState::class.java, 600_000) { startSwimAction(false, 1) }
        val names = life.actors().map { it.name }
        // The splash actors are looked up after the scene has ended, so they must still be in the
        // content container then.
        assertTrue("splash" in names)
        assertTrue("splash_loop" in names)
    }

    @Test
    fun theDuckFloatEnds() {
        runsToItsEnd(start(), DuckSwimmingState::class.java, 600_000) { startSwimAction(true, 1) }
    }

    @Test
    fun theSkatingEnds() {
        runsToItsEnd(start(), Skater::class.java, 600_000) { startSkatingAction(1) }
    }

    @Test
    fun theSkiingEnds() {
        runsToItsEnd(start(), SkiActor::class.java, 600_000) { startSkiAction(1) }
    }

    @Test
    fun theWorkoutEnds() {
        runsToItsEnd(start(), WorkoutCharacter::class.java, 600_000) { startYogaAction(1) }
    }
}
