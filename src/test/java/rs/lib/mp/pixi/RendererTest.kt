/*
 * Tests that a tap at a sprite's screen position hits it through a scaled, moved layer, and that
 * rendering into a texture leaves the main renderer's projection at its own size.
 */
package rs.lib.mp.pixi

import app.render.RendererFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RendererTest {
    private val renderer = MpPixiRenderer(RuntimeEnvironment.getApplication()).apply { setSize(800, 600) }

    @Test
    fun tapAtSpriteScreenPositionHitsIt() {
        val layer = DisplayObjectContainer().apply { x = 200f; y = 100f; setScale(2f) }
        val sprite = Sprite(Texture(renderer, 32, 32)).apply { x = 10f; isInteractive = true }
        layer.addChild(sprite)
        renderer.stage.addChild(layer)
        var tapped = false
        sprite.onMotion.add { e -> tapped = (e as RsMotionEvent).isTap }
        val screen = sprite.localToGlobal(Point(16f, 16f))
        // The layer at x 200 with scale 2 and the sprite at x 10 map local x 16 to 200 + 2 × (10 +
        // 16) = 252.
        assertEquals(252f, screen.x, 0.01f)
        renderer.stage.dispatchMotion(RsMotionEvent(RsMotionEvent.DOWN, screen.x, screen.y))
        // dispatchMotion returns the object hit by the up event, and its onMotion listener sees a
        // tap.
        assertSame(sprite, renderer.stage.dispatchMotion(RsMotionEvent(RsMotionEvent.UP, screen.x, screen.y)))
        assertTrue(tapped)
    }

    @Test
    fun renderToTextureRuns() {
        val quad = Quad().apply { setSize(8f, 8f) }
        RendererFactory.createDefaultRenderer(Texture(renderer, 32, 32)).render(quad)
        // After rendering into the 32x32 texture, projection entry 5 must equal −2 / 600, the
        // value for the renderer's 600-pixel height.
        assertEquals(-2f / 600, renderer.projection[5], 1e-6f)
    }
}
