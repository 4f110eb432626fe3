package sound

import app.debug.Log

/**
 * The landscape's sound effects. Sound is a device: this placeholder plays nothing; it reports each
 * effect played, with its volume and pan, and keeps the names played.
 */
class SoundManager {
    val played = ArrayList<String>()

    /**
     * The same as playSound.
     */
    fun play(name: String, volume: Float, pan: Float) = playSound(name, volume, pan)

    fun playSound(name: String, volume: Float, pan: Float) {
        // Names are kept in the order played, repeats included.
        played.add(name)
        Log.log("sound: played $name volume=$volume pan=$pan")
    }
}
