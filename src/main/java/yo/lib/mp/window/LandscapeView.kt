package yo.lib.mp.window

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import rs.lib.mp.pixi.AtlasSprite
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent

/**
 * The view the landscape renderer draws on. GL is a device, so the view also draws the renderer's
 * stage on its canvas, each shape as the solid placeholder it is (quads in their colour, sprites
 * in orange), so that a screenshot shows the scene.
 */
class LandscapeView(context: Context) : View(context) {
    val renderer = MpPixiRenderer(context)
    /** Called after the renderer took the view's new size. */
    var onResize: (() -> Unit)? = null
    private val paint = Paint()
    private val matrix = Matrix()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The renderer never gets a zero size, even while the view has none.
        renderer.setSize(maxOf(w, 1), maxOf(h, 1))
        onResize?.invoke()
    }

    /** Pointer events go to what they hit on the stage. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        renderer.stage.dispatchMotion(RsMotionEvent(event.actionMasked, event.x, event.y))
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        draw(canvas, renderer.stage)
    }

    private fun draw(canvas: Canvas, obj: DisplayObject) {
        // An invisible object hides its children too.
        if (!obj.isVisible) return
        val (w, h, rgb) = when (obj) {
            is Quad -> Triple(obj.width, obj.height, obj.color)
            is AtlasSprite -> Triple(obj.frame.region.width, obj.frame.region.height, SPRITE_COLOR)
            else -> Triple(0f, 0f, 0)
        }
        // Objects too small or transparent to draw still have their children drawn.
        if (w > 0 && h > 0 && obj.worldAlpha > 0) {
            val m = obj.worldTransform
            // m holds the first two rows of a 3x3 affine matrix, in the order Matrix.setValues
            // takes. The last row is fixed at 0, 0, 1.
            matrix.setValues(floatArrayOf(m[0], m[1], m[2], m[3], m[4], m[5], 0f, 0f, 1f))
            paint.color = tinted(rgb, obj.worldColorTransform, obj.worldAlpha)
            // save and restore keep this object's transform off its siblings.
            canvas.save()
            canvas.concat(matrix)
            canvas.drawRect(0f, 0f, w, h, paint)
            canvas.restore()
        }
        if (obj is DisplayObjectContainer) obj.children.forEach { draw(canvas, it) }
    }

    /**
     * The transform's multipliers are at 0..3 and its offsets at 4..7 (red, green, blue, alpha),
     * in 0..1 units.
     */
    private fun tinted(rgb: Int, colorTransform: FloatArray?, alpha: Float): Int {
        fun channel(shift: Int, index: Int): Int {
            val c = (rgb shr shift and 0xff) / 255f
            val v = if (colorTransform == null) c else c * colorTransform[index] + colorTransform[index + 4]
            return (v.coerceIn(0f, 1f) * 255).toInt()
        }
        // For example, 0xff8030 with no transform and alpha 0.5 gives 0x7fff8030.
        val a = ((colorTransform?.let { it[3] + it[7] } ?: 1f) * alpha).coerceIn(0f, 1f)
        return ((a * 255).toInt() shl 24) or (channel(16, 0) shl 16) or (channel(8, 1) shl 8) or channel(0, 2)
    }

    private companion object {
        /**
         * Has no alpha byte; tinted adds it.
         */
        const val SPRITE_COLOR = 0xff8030
    }
}
