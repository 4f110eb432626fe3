package house

import rs.lib.mp.pixi.DisplayObject
import kotlin.math.abs
import kotlin.math.cos

/**
 * Swings a door leaf open or closed about its hinge: the leaf narrows as it turns, to the open
 * angle (degrees), with the hinge on the left (direction 1) or right (2).
 */
class DoorAnimation {
    private var target: DisplayObject? = null
    private var openAngle = 90f
    private var direction = 2
    var isOpen = false
        private set

    fun setTarget(value: DisplayObject) {
        target = value
    }

    fun setOpenAngle(value: Float) {
        openAngle = value
    }

    fun setDirection(value: Int) {
        direction = value
    }

    fun setPlay(value: Boolean) {}

    fun open() {
        isOpen = true
        update()
    }

    fun close() {
        isOpen = false
        update()
    }

    private fun update() {
        val t = target ?: return
        // The open scale is |cos(angle)| but at least 0.1: 90 degrees gives 0.1 and 60 gives 0.5;
        // closed is 1.
        val s = if (isOpen) abs(cos(Math.toRadians(openAngle.toDouble()))).toFloat().coerceAtLeast(0.1f) else 1f
        // Direction 1 mirrors the leaf with a negative scale; any other value keeps it positive.
        t.scaleX = if (direction == 1) -s else s
    }

    fun dispose() {
        target = null
    }
}
