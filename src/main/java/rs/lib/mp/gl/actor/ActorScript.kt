package rs.lib.mp.gl.actor

import app.script.ScriptComponent
import app.spine.ActorModel

/**
 * A script run on an actor, which ticks it each frame: onActivate on start, onUpdate(ms) each
 * tick, onFinish at the end; hideActor hides the actor.
 */
open class ActorScript(val actor: ActorModel) : ScriptComponent() {
    /**
     * Start goes through onStart, so an override of onStart that skips super never calls
     * onActivate.
     */
    override fun doStart() {
        onStart()
    }

    /** The start hook under another spelling: by default it activates the script. */
    open fun onStart() {
        onActivate()
    }

    open fun onActivate() {}

    override fun doTick(delta: Long) {
        onUpdate(delta)
    }

    open fun onUpdate(dt: Long) {}

    override fun doFinish() {
        onFinish()
    }

    open fun onFinish() {}

    open fun hideActor() {
        actor.isVisible = false
    }

    /** Runs a sub-script on this actor's script; the listener hears it finish. */
    fun startWithListener(script: ScriptComponent, listener: ScriptComponent.FinishListener?) = runSubScript(script, listener)

    /**
     * The same as startWithListener.
     */
    fun runScript(script: ScriptComponent, listener: ScriptComponent.FinishListener?) = runSubScript(script, listener)

    /**
     * Reads the model's visibility, which hideActor clears.
     */
    fun isHidden(): Boolean = !actor.isVisible
}
