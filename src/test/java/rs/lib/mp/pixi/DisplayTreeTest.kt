/*
 * Tests of the display tree on an 800x600 MpPixiRenderer: coordinate round trips, telling a tap
 * from a drag, hit testing, hitRect under culling, and a batch of 2000 atlas sprites.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.spine.SpineObject

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {
    private val renderer = MpPixiRenderer(RuntimeEnvironment.getApplication()).apply { setSize(800, 600) }

    @Test
    fun globalToLocalUndoesLocalToGlobal() {
        val parent = DisplayObjectContainer().apply { x = 50f; rotation = 30f; setScale(2f) }
        val child = Quad().apply { x = 10f; y = 5f; pivotX = 4f; rotation = -75f; scaleY = 0.5f }
        parent.addChild(child)
        // Through a parent that is moved, rotated and scaled, and a child with a pivot, rotation
        // and y scale, globalToLocal must return the local point within 0.001.
        val back = child.globalToLocal(child.localToGlobal(Point(7f, 3f)))
        assertEquals(7f, back.x, 1e-3f)
        assertEquals(3f, back.y, 1e-3f)
    }

    @Test
    fun dragIsNotATap() {
        val quad = Quad().apply { setSize(100f, 100f); isInteractive = true }
        renderer.stage.addChild(quad)
        renderer.stage.dispatchMotion(RsMotionEvent(RsMotionEvent.DOWN, 10f, 10f))
        val up = RsMotionEvent(RsMotionEvent.UP, 60f, 10f)
        // Down at (10, 10) and up at (60, 10) is a 50-pixel move, so the up event must not count
        // as a tap.
        renderer.stage.dispatchMotion(up)
        assertEquals(false, up.isTap)
        // x = 150 lies past the 100-wide quad, so dispatchMotion returns null for no hit.
        assertNull(renderer.stage.dispatchMotion(RsMotionEvent(RsMotionEvent.DOWN, 150f, 10f)))
    }

    @Test
    fun cullingLeavesHitRectInPlace() {
        val spine = SpineObject(renderer).apply { load("test", arrayOf("a.skel")); x = 300f; useCulling = true }
        spine.hitRect = Rect(-50f, -100f, 100f, 100f)
        renderer.stage.addChild(spine)
        repeat(3) { renderer.batcher.render() }
        // After three renders with culling on, hitRect.x must still be the −50 it was given.
        assertEquals(-50f, spine.hitRect.x, 0f)
    }

    @Test
    fun largeBatchOfAtlasSpritesRenders() {
        val frame = AtlasFrame(Texture(renderer, 64, 64), Rect(0f, 0f, 4f, 4f))
        repeat(2000) { renderer.stage.addChild(AtlasSprite(frame)) }
        renderer.batcher.render()
        // The batcher must count all 2000 sprites in its last frame.
        assertEquals(2000, renderer.batcher.lastFrameSpriteCount)
    }
}
