package se.evsavia.cs.util;

/**
 * Turns on Java 2D's accelerated rendering pipeline. This must run before any AWT class is loaded,
 * which is why the views call it first thing in their static initializers.
 */
public class GraphicsAcceleration {
    private static final String OPENGL_KEY = "sun.java2d.opengl";

    /**
     * Requests the OpenGL pipeline, unless the user has already chosen a value for it.
     */
    public static void enable() {
        // A value the user set, including "false", is kept.
        if (System.getProperty(OPENGL_KEY) == null) {
            System.setProperty(OPENGL_KEY, "true");
        }
    }
}
