/*
 * Each test instance builds one MpPixiRenderer scene: a plain sprite, an atlas sprite and an
 * Actor2d that holds a loaded spine object and is placed through a projector. renderer.start()
 * drives frames off the main looper, so runFrames moves them on in virtual time. The last test
 * ticks a ScriptComponent by hand, outside the scene.
 */
package rs.lib.mp.gl.actor

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.AtlasFrame
import rs.lib.mp.pixi.AtlasSprite
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rect
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import script.WaitScript
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SceneTest {
    private val renderer = MpPixiRenderer(RuntimeEnvironment.getApplication()).apply { setSize(800, 600) }
    private val actor = Actor2d()
    private val spine: SpineObject

    init {
        val texture = Texture(renderer, 64, 64)
        renderer.stage.addChild(Sprite(texture))
        renderer.stage.addChild(AtlasSprite(AtlasFrame(texture, Rect(0f, 0f, 16f, 16f))))
        val task = SpineLoadTask(renderer, "village/grandpa", "grandpa", arrayOf("grandpa.skel"))
        task.start()
        // obj is read right after start(), so the load must have finished by then or the !!
        // throws.
        spine = task.obj!!
        actor.addChild(spine)
        actor.worldX = 100f
        actor.worldZ = 200f
        // The projector gives screen x = 400 + x × 400 / z and y = 300 + y, and returns 400 / z as
        // the scale. For worldX 100 and worldZ 200 that is 400 + 200 = 600 and scale 2, as the
        // first test expects.
        actor.projector = Projector { x, y, z, out -> out.x = 400f + x * 400f / z; out.y = 300f + y; 400f / z }
        renderer.stage.addChild(actor)
        renderer.start()
    }

    private fun runFrames(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun sceneRendersFrameAfterFrame() {
        runFrames(1000)
        // One second of virtual time must produce more than 30 frames.
        assertTrue(renderer.frameCount > 30)
        assertEquals(600f, actor.x, 0.01f)
        assertEquals(2f, actor.scaleX, 0.01f)
    }

    @Test
    fun animationAdvancesAndCompletesAfterOneSecond() {
        val events = mutableListOf<Int>()
        // walk is set on track 0 without looping; the listener goes through the renderer's thread
        // controller.
        val entry = spine.setAnimation(0, "walk", false)
        entry.setListener(renderer.threadController) { _, type, _, _ -> events.add(type) }
        runFrames(500)
        // After 0.5 s the track has run past 0.3 s with no COMPLETE; after 1.1 s in all, exactly
        // one COMPLETE is logged.
        assertTrue(entry.trackTime > 0.3f)
        assertFalse(SpineAnimationState.COMPLETE in events)
        runFrames(600)
        assertEquals(listOf(SpineAnimationState.COMPLETE), events)
    }

    @Test
    fun waitScriptFinishesAndCallsBack() {
        // Actor scripts run on scene actors (app.spine.ActorModel); a plain script ticks the same way.
        val script = app.script.ScriptComponent()
        script.start()
        var finished = false
        // WaitScript(300) is not finished after 200 ms and is finished after 400 ms, when the
        // callback runs.
        script.runSubScript(WaitScript(300)) { finished = true }
        script.tick(200)
        assertFalse(finished)
        script.tick(200)
        assertTrue(finished)
    }
}
