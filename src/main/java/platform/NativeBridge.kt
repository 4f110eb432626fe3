package platform

/**
 * The bridge to the native side; the renderer hands it to SpriteBatcher, which keeps it unused.
 */
class NativeBridge
