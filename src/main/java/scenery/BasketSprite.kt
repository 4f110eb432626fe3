package scenery

import house.House
import house.HousePart
import rs.lib.mp.pixi.Quad

/** A basket by the house (a placeholder square) at a distance. */
class BasketSprite(val name: String, val distance: Float) : HousePart() {
    override fun attach(house: House) {
        val basket = Quad()
        basket.name = name
        basket.color = 0x9a6a2a
        // Position and size are art units times the house scale: scale 0.5 gives position 500,500
        // and a 50-unit square.
        basket.x = 1000 * house.scale
        basket.y = 1000 * house.scale
        basket.setSize(100 * house.scale, 100 * house.scale)
        house.container.addChild(basket)
    }
}
