package windows

import house.Room
import house.RoomPart
import rs.lib.mp.pixi.Quad
import window.WindowHandler

/** A window's art: a placeholder pane. */
class WindowShape : Quad()

/**
 * A window of a room or group: its pane, found by name in the house's art (a placeholder made in a
 * row when missing), dark by day and lit while the room's light is on.
 */
class Window(group: Room, val windowName: String) : RoomPart(group) {
    var pane: Quad? = null
        private set
    var handler: WindowHandler? = null
        private set

    fun setHandler(value: WindowHandler) {
        handler = value
    }

    /** Whether the pane shows the room's light. */
    val isLit: Boolean
        get() = isAttached && room.light.isOn

    override fun doAttach() {
        val container = room.getContext().getContainer()
        val scale = room.house.scale
        // A Quad already named windowName in the container is used; a placeholder is made and
        // added only when none exists.
        pane = container.getChildByNameOrNull(windowName) as? Quad ?: WindowShape().also {
            // The slot comes from the placeholders already present: eight per row, 190 apart
            // across and 250 down, so slot 9 sits in row 1, column 1.
            val slot = container.children.count { c -> c is WindowShape }
            it.name = windowName
            it.color = 0x303848
            it.setSize(110 * scale, 140 * scale)
            it.x = -250 * scale + (slot % 8) * 190 * scale
            it.y = 150 * scale + (slot / 8) * 250 * scale
            container.addChild(it)
        }
    }

    override fun updateLight() {
        // Unlit, the pane falls back to this part's own colorTransform.
        pane?.colorTransform = if (room.light.isOn) LIT else colorTransform
    }

    override fun doDetach() {
        pane?.let { it.parent?.removeChild(it) }
        pane = null
    }

    private companion object {
        /** The pane in the warm light of the room. */
        val LIT = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0.85f, 0.45f, 0f)
    }
}
