package rs.lib.mp.pixi

/** A filled rectangle. */
class Graphics : Quad() {
    /**
     * A square: width and height both take the value.
     */
    fun setSize(value: Float) = setSize(value, value)
}
