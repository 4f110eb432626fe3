package rs.lib.mp.pixi

/** An event of the display tree. */
open class PixiEvent
