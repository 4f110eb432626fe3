package camera

/**
 * The landscape's camera, in pixels: the eye above the ground line (negative is up), the ground
 * line at the near distance, the centre of the view, and the near and far distances.
 */
class CameraSettings {
    private var eye = 0f
    private var center = 0f
    private var ground = 0f
    /**
     * Near and far both default to 300.
     */
    private var nearDistance = 300f
    private var farDistance = 300f

    fun setEyeY(value: Float) { eye = value }
    fun setCenterX(value: Float) { center = value }
    fun setGroundY(value: Float) { ground = value }
    fun setNear(value: Float) { nearDistance = value }
    fun setFar(value: Float) { farDistance = value }
    fun getEyeY(): Float = eye
    fun getCenterX(): Float = center
    fun getGroundY(): Float = ground
    fun getNear(): Float = nearDistance
    fun getFar(): Float = farDistance

    /** The horizon line: the eye's height above the ground line. */
    fun getHorizonY(): Float = ground + eye

    /** The screen y of the ground at a distance. */
    fun groundYAt(distance: Float): Float = getHorizonY() + (ground - getHorizonY()) * nearDistance / distance
}
