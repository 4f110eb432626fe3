package rs.lib.mp.pixi;

/**
 * A display object that issues its own draw calls (a Spine skeleton); culled by its hit rect.
 */
public abstract class Renderable extends DisplayObjectContainer {
    /**
     * Off by default.
     */
    private boolean useCulling;

    public boolean getUseCulling() { return useCulling; }
    public void setUseCulling(boolean value) { useCulling = value; }

    /**
     * Called with the projection the caller draws with.
     */
    public abstract void render(MpPixiRenderer renderer, float[] projection);
}
