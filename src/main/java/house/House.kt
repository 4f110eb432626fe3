package house

import landscape.LandscapeContext
import door.Door
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * A house of a landscape: its art (a placeholder: a wall of one colour, sized by scale) in its own
 * container, its rooms with their lights, windows and door, and its parts (garland, scenery, a
 * basket). The rooms are built by buildChildren() when the house is first attached; at night the
 * rooms' lights are on. A house given only window names gets a room with one window of each name.
 */
open class House(path: String, val scale: Float) : LandscapePart(path) {
    val rooms = ArrayList<Room>()
    private val parts = ArrayList<HousePart>()
    val mainColorTransform = FloatArray(8)
    val lightColorTransform = FloatArray(8)
    val depth: Float
        get() = distance
    val lightModel: HouseLightModel
        get() = HouseLightModel(context)
    /** Where the house stands: its art x from the view centre. */
    var artX = 0f
    /**
     * Rooms are built only on the first attach; later attaches reuse them.
     */
    private var built = false
    /** The names of the windows of a house that builds no rooms of its own. */
    val windows = ArrayList<String>()

    protected open fun buildChildren() {
        windows.forEach { HouseBuilder(this).createSimpleRoom(it) }
    }

    fun addRoom(room: Room) {
        rooms.add(room)
    }

    fun addPart(part: HousePart) {
        parts.add(part)
        // A part added after attach adds its art now; parts added earlier wait for doAttach().
        if (isAttached) part.attach(this)
    }

    override fun doAttach() {
        val wall = Quad()
        wall.name = "wall"
        // floorMod keeps the index in range for negative hash codes; the same path always gets the
        // same one of the seven colours.
        wall.color = WALL_COLORS[Math.floorMod(path.hashCode(), WALL_COLORS.size)]
        wall.x = -300 * scale
        wall.setSize(1700 * scale, 1120 * scale)
        contentContainer.addChild(wall)
        if (!built) {
            built = true
            buildChildren()
        }
        // Door art is added to the content container after the wall, so it lies over the wall.
        rooms.flatMap { it.parts }.filterIsInstance<Door>().forEach { addDoorArt(it) }
        parts.forEach { it.attach(this) }
        rooms.forEach { it.attach() }
    }

    /**
     * The door's art at its enter point: the back (the dark inside) and over it the leaf, by day
     * and (lit) by night.
     */
    private fun addDoorArt(door: Door) {
        // The door art is 120 by 230, centred on the enter point with its bottom there: at scale
        // 1, enter (500, 900) puts it at (440, 670).
        val x = door.enterScreenPoint.x - 60 * scale
        val y = door.enterScreenPoint.y - 230 * scale
        // Both backs are added, day then night, so the night back lies over the day one.
        for ((name, color) in listOf("door_back_day" to 0x201810, "door_back_night" to 0xffd070)) {
            val back = Quad()
            back.name = name
            back.color = color
            back.x = x
            back.y = y
            back.setSize(120 * scale, 230 * scale)
            contentContainer.addChild(back)
        }
        val host = DisplayObjectContainer()
        host.name = "door"
        host.x = x
        host.y = y
        // The tree is door > door_day or door_night > door > body, one branch for each time of
        // day.
        for ((name, color) in listOf("door_day" to 0x6a3a1a, "door_night" to 0x4a2a10)) {
            val mc = DisplayObjectContainer()
            mc.name = name
            val leaf = DisplayObjectContainer()
            leaf.name = "door"
            val body = Quad()
            body.name = "body"
            body.color = color
            body.setSize(120 * scale, 230 * scale)
            leaf.addChild(body)
            mc.addChild(leaf)
            host.addChild(mc)
        }
        contentContainer.addChild(host)
    }

    override fun doLayout() {
        // The wall's bottom (1120 * scale tall, times s) sits on the ground line at this distance:
        // with scale 1 and s 0.5, y is ground minus 560.
        val s = view.scaleAt(distance)
        contentContainer.setScale(s)
        // artX is multiplied by the view scale, not by the depth scale s.
        contentContainer.x = view.cameraSettings.getCenterX() + artX * view.scale
        contentContainer.y = view.groundYAt(distance) - 1120 * scale * s
    }

    override fun doInfoChanged(delta: LandscapeInfoDelta) {
        // Only a full change or a light change recolours the house.
        if (!delta.all && !delta.light) return
        updateLight(mainColorTransform, lightColorTransform, true)
        contentContainer.getChildByNameOrNull("wall")?.colorTransform = mainColorTransform
        val night = context.lighting.isNight()
        // The lights switch before the parts are recoloured.
        rooms.forEach { it.light.setOn(night) }
        rooms.forEach { it.updateLight() }
    }

    /** Fills the house's colour transforms from the light of the moment at its depth. */
    open fun updateLight(mainTransform: FloatArray?, lightTransform: FloatArray?, matrixChanged: Boolean) {
        lightModel.computeColorTransform(mainColorTransform, depth)
        lightModel.computeColorTransform(lightColorTransform, depth, "light")
    }

    override fun doDetach() {
        rooms.forEach { it.detach() }
    }

    override fun doDispose() {
        rooms.forEach { it.dispose() }
    }

    private companion object {
        val WALL_COLORS = intArrayOf(0xc8a070, 0xa8b8c8, 0xd0c090, 0xb88878, 0x98a878, 0xc0b0d0, 0xd8c8b0)
    }
}

/** The light of the moment as a house reads it: colour transforms at a depth, by key. */
class HouseLightModel(private val context: LandscapeContext) {
    fun computeColorTransform(transform: FloatArray, distance: Float, key: String? = null) {
        context.apply(transform, distance, key)
    }
}

/** Something on a house besides its rooms (a garland, scenery, a basket): it adds its art when the house is attached. */
abstract class HousePart {
    abstract fun attach(house: House)
}
