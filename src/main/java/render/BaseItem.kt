package render

import rs.lib.mp.pixi.DisplayObject

/** How an item is tinted. */
class ItemStyle(var tintColor: Int = 0xffffff, var alphaValue: Float = 1f)

/**
 * An item of a GL list or menu: attached and detached with the list, shown, refreshed when its
 * data changes, and drawn by its view.
 */
abstract class BaseItem {
    /**
     * Tint and alpha for the view; white and opaque by default.
     */
    var style = ItemStyle()

    open fun onAttach() {}

    open fun onDetach() {}

    abstract fun getView(): DisplayObject

    open fun onShow() {}

    open fun onRefresh() {}
}
