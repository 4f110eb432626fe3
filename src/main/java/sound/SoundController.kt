package sound

import app.debug.Log
import landscape.LandscapeContext
import wind.WindModel

/**
 * One sound of the landscape. Sound is a device: this placeholder plays nothing; it keeps whether
 * it plays and at what volume, and reports each start.
 */
class SoundLoop(val name: String) {
    var isPlaying = false
        private set
    var volume = 0f
    var playCount = 0
        private set

    fun play() {
        if (isPlaying) return
        isPlaying = true
        playCount++
        Log.log("sound: played $name")
    }

    fun stop() {
        isPlaying = false
    }
}

/**
 * The ambient sound of a landscape: the wind, loud as the wind model blows, and the birds by day
 * or the crickets at night. The loops play while the landscape plays, once started.
 */
class SoundController(private val context: LandscapeContext, private val windModel: WindModel) {
    val wind = SoundLoop("wind")
    val birds = SoundLoop("birds")
    val crickets = SoundLoop("crickets")
    private var play = false
    private var started = false

    fun setPlay(value: Boolean) {
        play = value
        update()
    }

    fun start() {
        started = true
        update()
    }

    /** The loops that play now. */
    val playing: List<SoundLoop>
        get() = listOf(wind, birds, crickets).filter { it.isPlaying }

    private fun update() {
        // Both are needed: setPlay(true) before start() stays silent, and dispose() silences
        // without clearing play.
        val on = play && started
        // Day or night is read only on setPlay, start and dispose, so the loops do not switch by
        // themselves at dusk.
        val night = context.lighting.isNight()
        // A speed of 5 gives 0.5, a speed of 10 or more gives 1, and a negative speed gives 0.
        wind.volume = (windModel.speed / 10f).coerceIn(0f, 1f)
        set(wind, on)
        set(birds, on && !night)
        set(crickets, on && night)
    }

    private fun set(loop: SoundLoop, value: Boolean) {
        // play() on a playing loop does nothing, so repeated updates do not count another start.
        if (value) loop.play() else loop.stop()
    }

    fun dispose() {
        // play is kept, so a later start() plays again.
        started = false
        update()
    }
}
