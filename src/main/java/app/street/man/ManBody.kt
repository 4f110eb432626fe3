package app.street.man

import rs.lib.mp.dragonBones.Armature
import rs.lib.mp.pixi.Quad

/**
 * The body of a man: its art (a placeholder figure in its jacket colour), the side it shows, its
 * armatures by name and its helmet.
 */
open class ManBody {
    var view = "Side"
        private set
    var jacketColor = 0x4060a0
    var helmetColor = 0xffffff
    var isOpenHelmet = false
    var hasVisor = false
    private var helmet = false
    private val armatures = HashMap<String, Armature>()
    val shape = Quad()

    init {
        shape.name = "body"
        // The shape spans x -20..20 and y -170..0, so the man's position is at his feet, centred.
        shape.setSize(40f, 170f)
        shape.x = -20f
        shape.y = -170f
    }

    fun setView(value: String) {
        view = value
    }

    /**
     * Armatures are made on first request and cached, so the same name always gives the same
     * instance.
     */
    fun getArmature(name: String): Armature = armatures.getOrPut(name) { Armature(name) }

    fun putOnHelmet() {
        helmet = true
    }

    fun hasHelmet(): Boolean = helmet
}

/** A man's body with the gentleman's jackets. */
class GentlemanBody : ManBody()
