package house

import rs.lib.mp.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.ScreenController

/** Listeners of a room light's switch; a listener is a function of the event. */
class SwitchSignal {
    private val listeners = ArrayList<(Event) -> Unit>()

    fun add(listener: (Event) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Pass the same function instance that was added, or nothing is removed.
     */
    fun remove(listener: (Event) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(e: Event) {
        // Iterates a copy, so listeners may add or remove listeners during dispatch.
        ArrayList(listeners).forEach { it(e) }
    }
}

/** The light of a room; onSwitch dispatches an Event when it goes on or off. */
class RoomLight {
    val onSwitch = SwitchSignal()
    var isOn = false
        private set

    fun setOn(value: Boolean) {
        // No event is sent when the state is unchanged.
        if (isOn == value) return
        isOn = value
        onSwitch.dispatch(Event("switch"))
    }
}

/** What the parts of a room reach through it: the house's container, its landscape and view. */
class RoomContext(private val house: House) {
    fun getContainer(): DisplayObjectContainer = house.container
    fun getLandscape(): ScreenController = house.landscape
    fun getView() = house.view.renderer
}

/** A room of a house, with its light, holding parts (windows, a door) that it lights. */
open class Room(val house: House) {
    var name: String? = null
    val light = RoomLight()
    val parts = ArrayList<RoomPart>()
    private var attached = false

    fun getContext(): RoomContext = RoomContext(house)

    fun addPart(part: RoomPart) {
        parts.add(part)
        // A part added after the room attached is attached now; earlier parts wait for attach().
        if (attached) part.attach()
    }

    fun add(part: RoomPart) = addPart(part)

    fun attach() {
        attached = true
        parts.forEach { it.attach() }
    }

    fun detach() {
        attached = false
        parts.forEach { it.detach() }
    }

    fun updateLight() {
        parts.forEach {
            it.colorTransform = house.mainColorTransform
            it.lightColorTransform = house.lightColorTransform
            // Every part gets the transforms, attached or not; only attached parts recolour now,
            // and attach() recolours the rest.
            if (it.isAttached) it.updateLight()
        }
    }

    fun dispose() {
        parts.forEach { it.dispose() }
    }
}

/** A part of a room (a window, a door), lit by the room. */
open class RoomPart(val room: Room) {
    var colorTransform: FloatArray? = null
    var lightColorTransform: FloatArray? = null
    var isAttached = false
        private set
    private var disposed = false

    fun isDisposed(): Boolean = disposed

    fun attach() {
        // A second attach does nothing; detach() works the same way.
        if (isAttached) return
        isAttached = true
        doAttach()
        // The order is art first, then play, then colour, so updateLight runs on attached art.
        doSetPlay(true)
        updateLight()
    }

    fun detach() {
        if (!isAttached) return
        isAttached = false
        doDetach()
    }

    protected open fun doAttach() {}
    protected open fun doDetach() {}
    protected open fun doSetPlay(isPlay: Boolean) {}
    open fun updateLight() {}

    open fun dispose() {
        // Detaches first; disposing twice detaches only once.
        detach()
        disposed = true
    }
}
