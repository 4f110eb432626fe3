package rs.lib.mp.pixi

/**
 * A layer of UI display objects over the scene, named by its path and ordered by its index.
 */
class UiLayer(val renderer: MpPixiRenderer, val path: String, val index: Int) : DisplayObjectContainer() {
    init {
        // The name is the path, so getChildByName(path) finds the layer.
        name = path
    }
}
