package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.TypedSignal

/** The stage's models: the sky, whose onChange tells of weather (and wind) changes. */
class StageModel {
    class SkyModel {
        /**
         * ScreenController dispatches here on full or weather changes of the context.
         */
        val onChange = TypedSignal<DeltaEvent>()
    }

    private val skyModel = SkyModel()

    fun getSkyModel(): SkyModel = skyModel
}
