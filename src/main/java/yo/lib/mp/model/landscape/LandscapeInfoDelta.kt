package yo.lib.mp.model.landscape

/** What changed for the landscape on view: everything, its light, or its wind. */
class LandscapeInfoDelta(val all: Boolean = false, val light: Boolean = false, val wind: Boolean = false)
