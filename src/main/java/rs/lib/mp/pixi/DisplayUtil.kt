package rs.lib.mp.pixi

/** Helpers on display objects. */
object DisplayUtil {
    /** Gives the object a copy of the colour transform; nothing for no object. */
    fun applyColorTransform(obj: DisplayObject?, ct: FloatArray) {
        obj?.colorTransform = ct.copyOf()
    }
}
