package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * A display object that runs a script, ticked with the frame time while the actor is on the stage.
 */
public class Actor extends DisplayObjectContainer {
    private ActorScript script;

    public ActorScript getScript() { return script; }
    public void setScript(ActorScript value) { script = value; }

    /** Makes the script this actor's and starts it. */
    public void runScript(ActorScript value) {
        // Replaces any current script without finishing it.
        script = value;
        value.start();
    }

    @Override
    public void tick(long deltaMs) {
        super.tick(deltaMs);
        // The script ticks after the container's own tick, and only while it is running.
        if (script != null && script.isRunning()) script.tick(deltaMs);
    }
}
