package app.welrivex

import app.entrance.Entrance
import app.script.ScriptComponent
import app.street.man.Man
import door.Door
import rs.lib.mp.pixi.Point

/**
 * The place on a street where men go in and out of a house through its door, one at a time (the
 * busy flag); a listener hears each man who comes to it.
 */
abstract class DoorLocationBase(val welriVex: WelriVex, val door: Door, val id: String) {
    interface ManListener {
        fun onEnter(location: DoorLocationBase, man: Man)
    }

    var street: StreetSegment? = null
    var entry: Entrance? = null
    var doorX = 0f
    var doorZ = 0f
    /**
     * Nothing in this class reads the flag; whoever sends a man checks isBusy first.
     */
    private var busy = false
    private var manListener: ManListener? = null

    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        busy = value
    }

    fun setManListener(value: ManListener?) {
        manListener = value
    }

    /** A man comes out of the house to the door: the listener hears it. */
    fun emerge(man: Man) {
        // With no listener, emerging does nothing.
        manListener?.onEnter(this, man)
    }

    /** The script that takes the man through the door. */
    abstract fun createScript(man: Man): ScriptComponent

    /**
     * By default z is ignored and createScript is used.
     */
    protected open fun createScriptAt(man: Man, z: Float): ScriptComponent = createScript(man)

    /** Sends the man from the street to the door. */
    abstract fun runWalkIn(man: Man)

    /** The street x, at the door's depth, in front of the door on the screen. */
    fun getDoorWorldX(): Float {
        val mc = door.currentMc
        val hit = mc.hitRect
        // Uses the hit rect's centre x, or the clip's origin with no hit rect. doorZ must be set
        // before this is called, since it fixes the depth of the result.
        val p = mc.localToGlobal(Point(if (hit == null) 0f else hit.x + hit.width / 2f, 0f))
        return welriVex.worldXAt(p.x, doorZ)
    }
}
