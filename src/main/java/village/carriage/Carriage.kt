/*
 * Makes a carriage symbol with a fixed size, offset, texture and colour scheme. When the carriage
 * is added to the stage it gets random wheel angles, a measured size and a bottom-anchored hit
 * area. Each tap is counted, and creating a label plays a numbered "baby-" sound.
 */
package village.carriage

import app.welrivex.WelriVex
import app.text.formatInt
import util.RandomUtil
import symbol.Symbol
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rect
import rs.lib.mp.pixi.RsMotionEvent as TouchEvent
import palette.Palette
import textures.TextureFactory
import resources.Resources
import kotlin.math.PI
import kotlin.math.max
import kotlin.random.Random

class Carriage(welriVex: WelriVex): Symbol(welriVex, "CarriageSymbol", 0.35f) {

    private var tapCount = 0

    override fun doDispose() {
        super.doDispose()
    }

    override fun doTap(e: TouchEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // A random angle in degrees is converted to radians, so each wheel starts at a different
        // rotation.
        checkNotNull(wheelFront).rotation = (Random.nextFloat() * 360 * PI / 180f).toFloat()
        checkNotNull(wheelBack).rotation = (Random.nextFloat() * 360 * PI / 180f).toFloat()

        // Random minimum hit-area sizes of 0 to 30 in scaled units.
        val minWidth = RandomUtil.randomFloat() * 30
        val minHeight = (RandomUtil.randomFloat() * 30).toInt()

        var rect = Point()
        DisplayUtil.getSize(content, rect)
        // The displayed size is the content size multiplied by the symbol's scale.
        width = rect.x * scale
        height = rect.y * scale
        // The minimum is divided by `scale` to reach content units. For example, a minimum of 20
        // at scale 0.35 gives about 57.
        rect.x = max(rect.x, minWidth.toInt() / scale)
        rect.y = max(rect.y, minHeight / scale)

        // The hit area is centred horizontally and extends upward from the origin by its full
        // height.
        hitRect = Rect(-rect.x / 2f, -rect.y, rect.x, rect.y)
    }

    override fun onSetup() {
    }

    override fun onCreateLabel() {
        playSound("baby-" + formatInt(RandomUtil.randomInt(1, 10)), 0.7f)
    }

    override fun tick(t: Long) {
        super.tick(t)
        // An age of 0 identifies the first tick, which is handed to `onFirstTick`.
        if (age == 0) {
            onFirstTick(t)
        }
    }

    init {
        symbolSize = 85f
        symbolOffset = 11.975f
        texture = TextureFactory.create(Resources.carriage)
        colorScheme = Palette.instance.create()
    }

}
