package filters

import rs.lib.mp.pixi.DisplayObject

/** Picks display objects by name. */
class NameFilter(val name: String) {
    /**
     * Exact, case-sensitive match; objects with no name never match.
     */
    fun accept(o: DisplayObject): Boolean = o.name == name
}
