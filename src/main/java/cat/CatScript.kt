package cat

import app.spine.ActorModel
import rs.lib.mp.gl.actor.ActorScript

/**
 * The cat's scheduler (debug builds): the cat's walker is not in the program, so the cat shows when
 * activated and idles where it was placed.
 */
class CatScript(actor: ActorModel) : ActorScript(actor) {
    /**
     * Hidden on activation; the cat shows only once activate() loads it.
     */
    override fun onActivate() {
        actor.isVisible = false
    }

    fun activate() {
        actor.load()
        actor.isVisible = true
    }
}
