package decor

import house.House
import house.HousePart
import rs.lib.mp.pixi.Quad

/**
 * A garland along the eaves of a house: a placeholder string of light whose alpha pulses between
 * minAlpha and maxAlpha over period ms.
 */
class GarlandSpec(val name: String) : HousePart() {
    var period = 1000
    var minAlpha = 0f
    var maxAlpha = 1f
    var distance = 0f
        private set
    var colorMode = 0
        private set

    fun setDistance(value: Float) {
        distance = value
    }

    fun setColorMode(value: Int) {
        colorMode = value
    }

    override fun attach(house: House) {
        val shape = GarlandShape(this)
        shape.name = name
        shape.color = 0xff4060
        // Same x and width as the house's wall, so the garland spans the wall.
        shape.x = -300 * house.scale
        shape.setSize(1700 * house.scale, 25 * house.scale)
        house.container.addChild(shape)
    }
}

private class GarlandShape(private val spec: GarlandSpec) : Quad() {
    private var time = 0L

    override fun tick(deltaMs: Long) {
        time += deltaMs
        // A period of 0 throws ArithmeticException here; phase runs from 0 to 1 in each period.
        val phase = (time % spec.period).toFloat() / spec.period
        // With period 1000: alpha is midway at 0 ms, maxAlpha at 250 ms and minAlpha at 750 ms.
        alpha = spec.minAlpha + (spec.maxAlpha - spec.minAlpha) * (0.5f + 0.5f * Math.sin(phase * 2 * Math.PI).toFloat())
    }
}
