package config;

import app.debug.DebugFlags;

/**
 * Build configuration flags for debug/release conditional logic.
 */
public final class BuildFlags {

    /**
     * Fixed when the class initialises; it does not track later changes to DebugFlags.debug.
     */
    public final static boolean debugMode = DebugFlags.isDebug;

    private BuildFlags() {
    }

    public final static BuildFlags instance = new BuildFlags();
}
