package app.street.man;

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

    public Man(ManHost host, ManBody body) {
        this.host = host;
        this.body = body;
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

    /** Dresses the body: its art takes the jacket colour. */
    public void setup() {
        body.getShape().setColor(body.getJacketColor());
    }
    public void setSelectable(boolean value) { selectable = value; }
}
