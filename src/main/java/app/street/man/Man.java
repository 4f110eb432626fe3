package app.street.man;

import app.script.ScriptComponent;
import app.welrivex.Rect;
import app.welrivex.WelriVex;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.actor.ActorEvent;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;

/** A man of the street: his body, his host, and whether he walks, is inside a house, may be picked. */
public class Man extends LandscapeActor {
    private final ManHost host;
    private final ManBody body;
    private boolean walkEnabled = true;
    private boolean insideHouse;
    private boolean selectable = true;
    private boolean walking;
    private int type = ManType.NORMAL;
    private boolean special;
    private boolean wanderer = true;
    private boolean streetOnly;
    private boolean onStreet = true;
    private ScriptComponent manScript;
    private boolean canSit = true;
    private Object seat;
    /** Dispatches an ActorEvent when the man leaves the street for good. */
    public final Signal onExit = new Signal();
    /** A man whose own script ends without another leaves. */
    private final EventListener<Object> scriptFinish = e -> {
        // The listener removes itself, so each script triggers it once.
        ScriptComponent s = ((ScriptComponent.ScriptEvent) e).getScript();
        s.getOnFinishSignal().remove(this.scriptFinish);
        // A script that has been replaced or cancelled by runScript returns here and does not make
        // the man leave.
        if (manScript != s) return;
        manScript = null;
        exited();
    };

    public Man(ManHost host, ManBody body) {
        this.host = host;
        this.body = body;
        // The colour is set again in setup, in case jacketColor changes in between.
        body.getShape().setColor(body.getJacketColor());
        addChild(body.getShape());
    }

    public ManHost getHost() { return host; }
    public ManBody getBody() { return body; }
    public boolean isWalkEnabled() { return walkEnabled; }
    public void setWalkEnabled(boolean value) { walkEnabled = value; }
    public boolean isInsideHouse() { return insideHouse; }
    public void setInsideHouse(boolean value) { insideHouse = value; }
    public boolean isSelectable() { return selectable; }
    public boolean isWalking() { return walking; }
    public void setWalking(boolean value) { walking = value; }
    public int getType() { return type; }
    public void setType(int value) { type = value; }

    public boolean isSpecial() { return special; }
    public void setSpecial(boolean value) { special = value; }
    public boolean isWanderer() { return wanderer; }
    public void setWanderer(boolean value) { wanderer = value; }
    public boolean isStreetOnly() { return streetOnly; }
    public void setStreetOnly(boolean value) { streetOnly = value; }
    public boolean isOnStreet() { return onStreet; }
    public void setOnStreet(boolean value) { onStreet = value; }
    public ScriptComponent getManScript() { return manScript; }
    public boolean getCanSit() { return canSit; }
    public void setCanSit(boolean value) { canSit = value; }
    /** The seat he sits on; null when he sits nowhere. */
    public Object getSeat() { return seat; }
    public void setSeat(Object value) { seat = value; }

    /** Runs the man's script in place of the one before; he ticks it. */
    public void runScript(ScriptComponent script) {
        ScriptComponent before = manScript;
        // manScript is reassigned before the old script is cancelled. Otherwise the old script's
        // finish would make the man exit.
        manScript = script;
        if (before != null) before.cancel();
        script.getOnFinishSignal().add(scriptFinish);
        // The listener is added before start, so a script that finishes inside its own doStart
        // still makes the man leave.
        script.start();
    }

    /** Stands the man at the route point. */
    public void placeAt(Rect loc) {
        // A null point leaves him where he is and not added. Otherwise the host must be a
        // WelriVex, or the cast throws.
        if (loc == null) return;
        setWorldX(loc.getX());
        setWorldZ(loc.getZ());
        ((WelriVex) host).addMan(this);
    }

    /** The man has left the street. */
    public void exited() {
        // There is no guard, so each call dispatches again.
        onExit.dispatch(new ActorEvent("exit", this));
    }

    @Override
    public void tick(long deltaMs) {
        // The man ticks his own script before the base tick.
        if (manScript != null) manScript.tick(deltaMs);
        super.tick(deltaMs);
    }

    /** Dresses the body: its art takes the jacket colour. */
    public void setup() {
        body.getShape().setColor(body.getJacketColor());
    }
    public void setSelectable(boolean value) { selectable = value; }
}
