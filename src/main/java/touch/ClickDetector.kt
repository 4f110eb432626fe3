/*
 * Binds one tap listener to one display object. bind gives the object a hit area if it has none
 * and subscribes to its motion events. unbind detaches the listener and clears both references.
 */
package touch

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsMotionEvent

/** Hears taps on a display object; an object with no hit area gets its shapes' bounds as one. */
class ClickDetector {
    interface Listener {
        fun onClick(e: RsMotionEvent)
    }

    private var target: DisplayObject? = null
    private var listener: Listener? = null
    private val motionListener = EventListener<Any?> { e ->
        if (e is RsMotionEvent && e.isTap) {
            e.consumed = true
            listener?.onClick(e)
        }
    }

    fun bind(obj: DisplayObject, listener: Listener) {
        // The bounds are taken once, at bind time, so later changes to the object's shapes do not
        // resize this hit area.
        if (obj.hitRect == null) obj.hitRect = DisplayUtil.getBounds(obj)
        target = obj
        this.listener = listener
        obj.onMotion.add(motionListener)
    }

    fun unbind() {
        target?.onMotion?.remove(motionListener)
        target = null
        listener = null
    }

    fun isBound(): Boolean = target != null
}
