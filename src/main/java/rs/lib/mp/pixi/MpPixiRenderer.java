package rs.lib.mp.pixi;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Choreographer;
import platform.NativeBridge;
import rs.lib.mp.gl.core.ShaderManager;
import rs.lib.mp.thread.ThreadDispatcher;

/**
 * The GL renderer of the display tree. GL is a device, so this stands in for it: its GLES20 calls
 * do nothing under Robolectric. Frames come from Choreographer callbacks on the main looper; each
 * one ticks the stage, then draws it through SpriteBatcher. While it renders to a texture,
 * SpriteBatcher blends alpha separately. The clip override and view transform, when set, stand for
 * each object's own; the alpha factor scales atlas sprites' alpha.
 */
public class MpPixiRenderer implements Choreographer.FrameCallback {
    public Rect clipOverride;
    public float[] viewTransform;
    public float alphaFactor = 1f;

    private final Context context;
    private final ShaderManager shaders = new ShaderManager();
    private final Stage stage;
    private final SpriteBatcher batcher;
    /**
     * Posted tasks run on the main looper, the same thread as the Choreographer frames, so they
     * run between frames.
     */
    private final ThreadDispatcher threadController = new ThreadDispatcher(Looper.getMainLooper());
    private float[] projection = new float[16];
    /**
     * Starts at 1 by 1, so the first projection built in the constructor has no division by zero.
     */
    private int width = 1;
    private int height = 1;
    private boolean toTexture;
    private boolean running;
    private long lastFrameNanos;
    private int frameCount;

    public MpPixiRenderer(Context context) {
        this.context = context;
        stage = new Stage(this);
        batcher = new SpriteBatcher(this, new NativeBridge());
        setSize(width, height);
    }

    public Context getContext() { return context; }
    public Stage getStage() { return stage; }
    public Stage requireStage() { return stage; }
    public ThreadDispatcher getThreadController() { return threadController; }
    /** Runs the task later on the renderer's thread. */
    public void post(Runnable task) { threadController.post(task); }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /** Frames drawn so far. */
    public int getFrameCount() { return frameCount; }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        projection = ortho(w, h);
    }

    /** Column-major projection from pixels (y down) to GL clip space. */
    private static float[] ortho(int w, int h) {
        float[] m = new float[16];
        // Example with w = 200 and h = 100: x 0 maps to -1 and x 200 to +1; y 0 maps to +1 (top)
        // and y 100 to -1.
        m[0] = 2f / w;
        m[5] = -2f / h;
        m[10] = -1f;
        m[12] = -1f;
        m[13] = 1f;
        m[15] = 1f;
        return m;
    }

    public ShaderManager getShaders() { return shaders; }
    public boolean isRenderingToTexture() { return toTexture; }
    public float[] getProjection() { return projection; }
    /** Counts a frame drawn. */
    public void countFrame() { frameCount++; }

    public void start() {
        // A second start while running posts no second callback.
        if (running) return;
        running = true;
        lastFrameNanos = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) return;
        // The first frame after start ticks 0 ms, so time spent stopped is not added. Example:
        // 16,666,667 ns apart gives 16 ms, since integer division truncates.
        long deltaMs = lastFrameNanos == 0 ? 0 : (frameTimeNanos - lastFrameNanos) / 1_000_000;
        lastFrameNanos = frameTimeNanos;
        stage.tick(deltaMs);
        GLES20.glViewport(0, 0, width, height);
        batcher.render();
        // Asked for 1 ms after this frame: on a device that is the next vsync anyway; under
        // Robolectric, where asking for a vsync moves the clock on, it keeps a frame loop from
        // running without end while a looper idles for a time.
        if (running) Choreographer.getInstance().postFrameCallbackDelayed(this, 1);
    }

    /** Draws the object, as placed in its tree, into the texture, through the same batcher. */
    public void renderToTexture(DisplayObject content, Texture texture) {
        // The screen projection is saved so the finally block can put it back even if drawing
        // throws.
        float[] screenProjection = projection;
        int[] framebuffer = new int[1];
        // Each call makes its own framebuffer and deletes it at the end.
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        texture.prepareToBind();
        GLES20.glViewport(0, 0, texture.getWidth(), texture.getHeight());
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // Clears to transparent black, so only the content shows in the texture.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Maps pixels to the texture's size while drawing.
        projection = ortho(texture.getWidth(), texture.getHeight());
        toTexture = true;
        try {
            batcher.drawDisplayObject(content);
            // Flushes before the framebuffer is unbound, so the batched sprites land in the
            // texture and not on the screen.
            batcher.flush();
        } finally {
            toTexture = false;
            projection = screenProjection;
            // Binding 0 returns to the default framebuffer, and the viewport goes back to the
            // screen size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glViewport(0, 0, width, height);
        }
    }

    public SpriteBatcher getBatcher() { return batcher; }
}
