package app.debug;

/**
 * Debug switches. All are off in the released program.
 */
public final class DebugFlags {
    public static boolean isDebug = false;
    /** Holiday visitors walk the first street only. */
    public static boolean forceStreet = false;
    public static boolean enabled = false;
    public static boolean verbose = false;
    /** Strict mode turns reported faults into exceptions. */
    public static boolean isStrictMode = false;
    public static boolean dcEnabled = false;
    /** Checks the photo data of the sky eraser as it is made. */
    public static boolean validationEnabled = false;

    /**
     * Not instantiable. Each switch is a public static field that any code may set at run time,
     * the debug menu included.
     */
    private DebugFlags() {
    }
}
