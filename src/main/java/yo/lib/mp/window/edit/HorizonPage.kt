/*
 * Edit page for setting the landscape's horizon level by dragging a bubble sprite over the
 * landscape. On GL start it turns off the backdrop, nesting, parallax and viewport-width fitting,
 * and adds a translucent quad, a message label and the thumb above glass. Thumb presses map to a y
 * in landscape-container space that setValue clamps, lays out and posts, divided by viewScale, to
 * the manifest. doLayout fits the landscape to the screen and places quad, thumb and label from
 * value; doGlFinish restores settings and removes the added children.
 */
package yo.lib.mp.window.edit

import assets.Assets
import ui.MessageLabel
import core.Feedback
import app.debug.Log
import i18n.Strings
import kotlin.math.min
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.AtlasSprite
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rect
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.model.landscape.LandscapeTransform

class HorizonPage : GlPage(Strings.localize("Horizon Level")) {
    private val tempPoint = Point()
    private var dragStartPoint : Point? = null
    private lateinit var thumb: AtlasSprite
    private var lastPressPoint: Point? = null
    private val levelQuad by lazy { Quad() }
    private val messageLabel by lazy { MessageLabel() }
    private var oldIsParallaxEnabled = false
    private var oldToFitViewportWidth = false
    /**
     * value is a y in landContainer pixels kept within minValue..maxValue; doGlStart sets maxValue
     * to the landscape height.
     */
    private var minValue = 0
    private var maxValue = 100
    private var value = 0

    fun getValue(): Int = value

    private val landContainer : DisplayObjectContainer get() = landscape.root.container

    fun setValue(value: Int) {
        // Returns early only when the input equals the stored, already clamped value; an
        // out-of-range input always passes and is clamped below.
        if (this.value == value) return
        this.value = value
        if (value < minValue) this.value = minValue
        if (value > maxValue) this.value = maxValue
        layout()
        val scale = landscape.spineHost.viewScale
        // Dividing by viewScale stores the level in unscaled units, which doGlStart multiplies
        // back; e.g. value 300 at scale 1.5 stores 200.
        val normalizedValue = (this.value / scale)
        val info = landscape.infos.mainInfo
        val manifest = info.manifest
        Feedback.getThreadController().post {
            manifest.horizonLevel = normalizedValue
            info.apply()
        }
    }

    private val onThumbMotion = object : EventListener<RsMotionEvent> {
        override fun onEvent(value: RsMotionEvent?) {
            val event = value as RsMotionEvent
            // A cancel is treated as a release, so label and controls reappear and a save is
            // requested even when the gesture is aborted.
            if (event.action == RsMotionEvent.CANCEL) {
                onCancel(event)
                return
            }
            // Down and up events are marked consumed; move events are not.
            if (event.isDown()) {
                event.consumed = true
                onTouchBegan(event)
                return
            }
            if (event.isMove()) {
                onTouchMove(event)
                return
            }
            if (event.isUp()) {
                event.consumed = true
                onTouchEnd(event)
                return
            }
        }

    }

    private fun onCancel(event: RsMotionEvent) {
        onTouchEnd(event)
    }

    private fun onTouchBegan(event: RsMotionEvent) {
        val point = Point(event.x, event.y)
        dragStartPoint = point
        // Only the primary pointer moves the thumb, though any down resets dragStartPoint.
        if (event.isPrimary()) {
            lastPressPoint = point
            reflectPress(point)
        }
    }

    private fun onTouchMove(event: RsMotionEvent) {
        if (!event.isPrimary()) return
        lastPressPoint = Point(event.x, event.y)
        reflectPress(lastPressPoint!!)
    }

    private fun onTouchEnd(event: RsMotionEvent) {
        // With no press point, doLayout centres the thumb horizontally again.
        lastPressPoint = null
        messageLabel.setVisible(true)
        screen.controls.setVisible(true)
        layout()
        // A save is requested after every release or cancel, posted to the Feedback thread.
        Feedback.getThreadController().post { host.requestSave() }
    }

    private fun reflectPress(point: Point) {
        tempPoint.set(point)
        // Converts the screen press into landContainer coordinates, the space that value and
        // doLayout share.
        landContainer.globalToLocal(tempPoint, tempPoint)
        setValue(tempPoint.y.toInt())
        // Label and controls stay hidden while dragging and reappear in onTouchEnd.
        messageLabel.setVisible(false)
        screen.controls.setVisible(false)
    }

    override fun doGlFinish() {
        screen.backdrop.setVisible(true)
        landscapeNest.nestEnabled = true
        landscape.layers.mainLayer.parallaxLayer.isEnabled = true
        // Restores the parallax and viewport-fit settings saved in doGlStart.
        landscape.context.setParallaxEnabled(oldIsParallaxEnabled)
        landscape.spineHost.fitToViewportWidth = oldToFitViewportWidth
        screen.setMode(false)
        screen.removeChild(levelQuad)
        thumb.onMotion.remove(onThumbMotion)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun doGlStart() {
        super.doGlStart()
        screen.backdrop.setVisible(false)
        landscapeNest.nestEnabled = false
        landscape.layers.mainLayer.parallaxLayer.isEnabled = false

        oldIsParallaxEnabled = landscape.context.isParallaxEnabled
        landscape.context.setParallaxEnabled(false)
        val view = landscape.spineHost
        oldToFitViewportWidth = view.fitToViewportWidth
        view.fitToViewportWidth = false

        screen.setMode(true, 2)
        // Children go right above glass: levelQuad at index+1, messageLabel at index+2, then after
        // index++ the thumb at the old index+3, above the label.
        var index  = screen.children.indexOf(glass)
        levelQuad.setColor(0x73D569)
        levelQuad.setAlpha(0.5f)
        screen.addChildAt(levelQuad, index + 1)

        thumb = Assets.instance.atlas().findSprite("horizon_bubble")
        // Centring the pivot makes thumb.x and thumb.y place the bubble's centre on the level
        // line.
        thumb.pivotX =  thumb.textureInfo.regionSourceImage.width / 2f
        thumb.pivotY =  thumb.textureInfo.regionSourceImage.height / 2f

        thumb.setInteractive(true)

        thumb.onMotion.add(onThumbMotion)
        screen.addChildAt(messageLabel, index + 2)
        index++
        screen.addChildAt(thumb, index + 2)
        minValue = 0
        maxValue = view.landscapeHeight
        val manifest = view.info.manifest
        // The stored level is unscaled, so it is multiplied by viewScale; a negative result falls
        // back to 80% of maxValue, e.g. 400 for a height of 500.
        var value = (manifest.horizonLevel * view.viewScale).toInt()
        Log.info("view.manifest.level=$value")
        if (value < 0) {
            value = (maxValue * 0.8f).toInt()
        }
        setValue(value)
        Feedback.getThreadController().post { host.requestSave() }
    }

    override fun doLayout() {
        // thumb hit area
        tempPoint.x = 0f
        tempPoint.y = 0f
        // The global origin in thumb space gives the screen's left edge, so the hit rect starts
        // there and is as wide as the screen.
        thumb.globalToLocal(tempPoint, tempPoint)
        val touchHeight = thumb.height
        thumb.setHitRect(Rect(tempPoint.x, 0f, screen.width, touchHeight))
        val trans = LandscapeTransform()
        // Fits the whole landscape on screen; e.g. a 1080x1920 screen and a 2000x1000 landscape
        // give min(0.54, 1.92) = 0.54, with pan zeroed.
        trans.scale =  min(screen.width / landscape.spineHost.landscapeWidth, screen.height / landscape.spineHost.landscapeHeight)
        trans.pan.x = 0f
        trans.pan.y = 0f
        landscape.spineHost.applyTransform(trans)
        val p = Point()
        val lastPress = lastPressPoint
        if (lastPress != null) {
            p.set(lastPress)
            // While dragging, the thumb follows the finger horizontally.
            screen.globalToLocal(p, p)
            thumb.x = p.x
        } else {
            thumb.x = screen.width / 2f
        }

        // level quad
        p.x = 0f
        p.y = this.value.toFloat()
        // value is a y in landContainer; converting it to global gives the screen y of the level
        // line.
        landContainer.localToGlobal(p, p)

        levelQuad.x = 0f
        levelQuad.y = p.y
        // The quad covers from the level line down to landscapeNest's height.
        levelQuad.setSize(screen.width, landscapeNest.height - p.y)
        thumb.y = p.y

        // label
        messageLabel.refresh()
        messageLabel.x = screen.width / 2 - messageLabel.width / 2
        // Places the label just above the thumb's top edge.
        messageLabel.y = p.y - thumb.height / 2 - messageLabel.height
        val controlsTop = screen.controls.y - screen.bottomOffset
        // Pushes the label up when it would overlap the controls, whose top is taken as controls.y
        // minus bottomOffset.
        if (messageLabel.y + messageLabel.height > controlsTop) {
            messageLabel.y = controlsTop - messageLabel.height
        }
    }
}
