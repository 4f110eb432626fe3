package landscape;

import camera.CameraSettings;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.thread.ThreadDispatcher;
import yo.lib.mp.gl.landscape.core.ScreenController;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeTransform;

/**
 * The view of a landscape: the root part of its scene and the container it draws into, the scale
 * of its art to the view, its camera and its scene-wide parameters.
 */
public class SpineStateHost {
    /** The art is drawn for a view this high; the scale fits it to the renderer's height. */
    public static final float DESIGN_HEIGHT = 1000f;

    private final ScreenController screen;
    private final DisplayObjectContainer container = new DisplayObjectContainer();
    private final LandscapePart content = new LandscapePart("content");
    private CameraSettings cameraSettings = new CameraSettings();
    private float nearRange;
    private float farRange;
    private float humanHeight;
    private float minSnowThickness;
    private float maxSnowHeight;
    private boolean fitToViewportWidth = true;

    public SpineStateHost(ScreenController screen) {
        this.screen = screen;
        container.setName("landscape");
        // The root part has no parent to take its view from in collectLoadTasks, so it gets it
        // here, before attach.
        content.setView(this);
    }

    public ScreenController getScreen() { return screen; }
    public ScreenController getLandscape() { return screen; }
    public ScreenController getScreenController() { return screen; }
    public LandscapeContext getContext() { return screen.getContext(); }
    public LandscapeContext getLandscapeContext() { return screen.getContext(); }
    public MpPixiRenderer getSpineRenderer() { return screen.getRenderer(); }
    public MpPixiRenderer getRenderer() { return screen.getRenderer(); }
    public ThreadDispatcher getThreadController() { return screen.getThreadController(); }
    public LandscapePart getContent() { return content; }
    public DisplayObjectContainer getContainer() { return container; }

    /**
     * The height is clamped to 1, so the scale stays above zero before the view has a size. For
     * example, a view 2000 px high gives a scale of 2.
     */
    public float getScale() { return Math.max(getRenderer().getHeight(), 1) / DESIGN_HEIGHT; }
    public float getViewWidth() { return getRenderer().getWidth(); }
    public float getWidth() { return getRenderer().getWidth(); }
    public rs.lib.mp.pixi.Stage getStage() { return getRenderer().getStage(); }
    public MpPixiRenderer getSpineManager() { return getRenderer(); }
    public float getViewHeight() { return getRenderer().getHeight(); }
    public float getViewScale() { return getScale(); }
    public LandscapeInfo getInfo() { return screen.getLandscapeInfo(); }

    /** The landscape is drawn as wide and high as the view, in view pixels. */
    public float getLandscapeWidth() { return getViewWidth(); }
    /**
     * This equals the renderer height rounded: 1920 gives 1920, and 0 gives 1.
     */
    public int getLandscapeHeight() { return Math.round(DESIGN_HEIGHT * getScale()); }

    public boolean getFitToViewportWidth() { return fitToViewportWidth; }

    /** Fitting the view's width is the landscape's own transform: no pan, no zoom. */
    public void setFitToViewportWidth(boolean value) {
        fitToViewportWidth = value;
        // Turning the fit off keeps whatever transform is applied now.
        if (value) applyTransform(new LandscapeTransform());
    }

    /** Zooms and pans the landscape's container. */
    public void applyTransform(LandscapeTransform transform) {
        container.setScale(transform.getScale());
        container.setX(transform.getPan().getX());
        container.setY(transform.getPan().getY());
    }

    public CameraSettings getCameraSettings() { return cameraSettings; }
    public void setCameraSettings(CameraSettings value) { cameraSettings = value; }

    /** The distances at which actors are full size and at which they fade. */
    public void setRange(float near, float far) {
        nearRange = near;
        farRange = far;
    }

    public float getNearRange() { return nearRange; }
    public float getFarRange() { return farRange; }
    public float getHumanHeight() { return humanHeight; }
    public void setHumanHeight(float value) { humanHeight = value; }
    public float getMinSnowThickness() { return minSnowThickness; }
    public void setMinSnowThickness(float value) { minSnowThickness = value; }
    public float getMaxSnowHeight() { return maxSnowHeight; }
    public void setMaxSnowHeight(float value) { maxSnowHeight = value; }

    /** The screen y of the ground at a distance, by the camera. */
    public float groundYAt(float distance) {
        return cameraSettings.groundYAt(distance);
    }

    private final ViewProjector projector = new ViewProjector();

    /** Projects world points (x from the view's centre, y up, z the distance) to the view. */
    public ViewProjector getProjector() { return projector; }

    public final class ViewProjector implements rs.lib.mp.gl.actor.Projector {
        private float near() {
            float near = cameraSettings.getNear();
            // A camera near of zero or less falls back to 300, so projection never divides by
            // zero.
            return near > 0 ? near : 300f;
        }

        /** The scale of art at a depth. */
        public float getScale(float worldZ) {
            // Depths under 1 are treated as 1, which bounds the scale at and behind the camera.
            // For example, scale 2, near 300 and depth 600 give 1.
            return SpineStateHost.this.getScale() * near() / Math.max(worldZ, 1f);
        }

        @Override
        public float project(float x, float y, float z, rs.lib.mp.pixi.Point out) {
            // x is spread by near over depth without the view scale; y is scaled by getScale(z),
            // which includes it. The return value is the art scale at the depth.
            float s = near() / Math.max(z, 1f);
            out.setX(cameraSettings.getCenterX() + x * s);
            out.setY(groundYAt(Math.max(z, 1f)) - y * getScale(z));
            return getScale(z);
        }

        /** The screen point of a world point (x, y, z). */
        public app.math.Vector2 project(app.math.Vector3 p) {
            rs.lib.mp.pixi.Point out = new rs.lib.mp.pixi.Point(0f, 0f);
            project(p.getData()[0], p.getData()[1], p.getData()[2], out);
            return new app.math.Vector2(out.getX(), out.getY());
        }

        /** The distance whose ground line is at the screen y. */
        public float screenYToWorldZ(float screenY) {
            float horizon = cameraSettings.getHorizonY();
            float ground = cameraSettings.getGroundY();
            float dy = screenY - horizon;
            // A screen y at the horizon is moved 0.001 below it, giving a large finite distance
            // instead of a division by zero.
            if (Math.abs(dy) < 0.001f) dy = 0.001f;
            // For example, near 300, ground 900, horizon 500 and screenY 700 give 300 * 400 / 200
            // = 600.
            return near() * (ground - horizon) / dy;
        }

        public float screenXToWorldX(float screenX, float worldZ) {
            // This inverts the x of project, with the depth clamped to 1 in the same way.
            return (screenX - cameraSettings.getCenterX()) * Math.max(worldZ, 1f) / near();
        }

        public float screenYToWorldY(float screenY, float worldZ) {
            return (groundYAt(Math.max(worldZ, 1f)) - screenY) / getScale(worldZ);
        }
    }

    /** How much art at a distance is scaled: the view scale at the near distance, less farther. */
    public float scaleAt(float distance) {
        // The camera near is used as set, and the distance is not clamped. For example, scale 1,
        // near 300 and distance 600 give 0.5.
        return getScale() * cameraSettings.getNear() / distance;
    }
}
