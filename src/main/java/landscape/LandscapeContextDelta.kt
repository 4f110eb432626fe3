package landscape

import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.model.location.moment.MomentModelDelta

/** What changed in the landscape context: everything, the light, the weather; and the moment's own delta. */
class LandscapeContextDelta(
    val all: Boolean = false,
    val light: Boolean = false,
    val weather: Boolean = false,
    val momentDelta: MomentModelDelta? = null
) : DeltaEvent("change", null) {
    /** The event is its own delta. */
    override val delta: Any?
        get() = this

    /**
     * Another name for momentDelta, for readers that ask for momentModelDelta.
     */
    val momentModelDelta: MomentModelDelta?
        get() = momentDelta
}
