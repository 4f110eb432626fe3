package app.street.man

import rs.lib.mp.pixi.Quad

/** The body of a man: its art (a placeholder figure in its jacket colour) and the side it shows. */
open class ManBody {
    var view = "Side"
        private set
    var jacketColor = 0x4060a0
    val shape = Quad()

    init {
        shape.name = "body"
        shape.setSize(40f, 170f)
        shape.x = -20f
        shape.y = -170f
    }

    fun setView(value: String) {
        view = value
    }
}
