/*
 * A single shared instance holds the effects volume, which starts at full (1).
 */
package sound

/** The volume of sound effects, 0..1. */
class SoundSettings {
    private var effectsVolume = 1f

    fun getEffectsVolume(): Float = effectsVolume

    /**
     * Returns the same value as getEffectsVolume.
     */
    fun getVolume(): Float = effectsVolume

    companion object {
        val instance = SoundSettings()
    }
}
