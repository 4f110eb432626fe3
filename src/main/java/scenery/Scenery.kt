package scenery

import house.House
import house.HousePart
import rs.lib.mp.pixi.Quad

/** The yard before a house (a placeholder: a low band) at an offset in art units. */
class Scenery private constructor(private val x: Float, private val y: Float, private val scale: Float) : HousePart() {
    override fun attach(house: House) {
        val yard = Quad()
        yard.name = "scenery"
        yard.color = 0x6a8a4a
        // x uses the scenery's own scale, the yard's offset the house's: x=100, scale=2 and house
        // scale 1 give 200 - 300 = -100.
        yard.x = x * scale - 300 * house.scale
        // A larger y raises the yard above the 1060 base line.
        yard.y = 1060 * house.scale - y * scale
        yard.setSize(1700 * house.scale, 60 * house.scale)
        house.container.addChild(yard)
    }

    companion object {
        fun attach(house: House, x: Float, y: Float, scale: Float) {
            // The only way to make one: the constructor is private.
            house.addPart(Scenery(x, y, scale))
        }
    }
}
