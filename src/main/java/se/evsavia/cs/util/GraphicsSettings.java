/*
 * Works out display-dependent flags once, when the class is initialised, and can optionally attach
 * event-timing statistics to a frame. SIMPLIFIED_GRAPHICS comes from a system property.
 * PIXEL_DOUBLE_DISPLAY_DETECTED comes from the default screen's transform and is forced off by
 * SIMPLIFIED_GRAPHICS. When its own property is set, displayInstrumentationInfo puts a label on
 * top of a frame. It then pushes an event queue that times each dispatched event and periodically
 * writes the totals into that label.
 */
package se.evsavia.cs.util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Display-related indicators that can be used to modify the behavior of code depending on specific
 * circumstances that arise on specific implementations.
 */
public class GraphicsSettings {
    /**
     * System property that requests the simplified rendering system. The mode is used when the
     * property is set to true, on or yes, for example by passing
     * -Dse.evsavia.cs.simplified_graphics=true to the JVM.
     */
    private static final String SIMPLIFIED_GRAPHICS_KEY = "se.evsavia.cs.simplified_graphics";

    /**
     * The match ignores case, so any value other than true, on or yes gives false, including an
     * empty string or "1". The note goes to standard error only when the mode is on.
     */
    private static boolean simplifiedGraphicsRequested() {
        String simplifiedGraphicsProperty = System.getProperty(SIMPLIFIED_GRAPHICS_KEY);
        boolean requested = (simplifiedGraphicsProperty != null)
                && (simplifiedGraphicsProperty.equalsIgnoreCase("true")
                        || simplifiedGraphicsProperty.equalsIgnoreCase("on")
                        || simplifiedGraphicsProperty.equalsIgnoreCase("yes"));
        if (requested) {
            System.err.print("NOTE: this program is running with simplified graphics ");
            System.err.println("(property \"" + SIMPLIFIED_GRAPHICS_KEY + "\" was set to \""
                    + simplifiedGraphicsProperty + "\").");
            System.err.println(
                    "Some visual effects may be missing, but you can still complete your assignment.");
        }
        return requested;
    }

    /**
     * Static fields initialise in declaration order, so this must stay above
     * PIXEL_DOUBLE_DISPLAY_DETECTED, which reads it; declared below, it would still read false
     * there.
     */
    public static final boolean SIMPLIFIED_GRAPHICS = simplifiedGraphicsRequested();

    /**
     * A non-identity default transform means the screen scales drawing, as on a HiDPI display at
     * 2x.
     */
    public static final boolean PIXEL_DOUBLE_DISPLAY_DETECTED = !GraphicsEnvironment
            .getLocalGraphicsEnvironment()
            .getDefaultScreenDevice()
            .getDefaultConfiguration()
            .getDefaultTransform().isIdentity()
            && !SIMPLIFIED_GRAPHICS;


    /**
     * If the system property se.evsavia.cs.instrument_graphics is set, EDT instrumentation data will be
     * collected and displayed with the specified interval in milliseconds. If the system property
     * is set to something that isn't a number, a default value will be used (1000 milliseconds).
     */
    private static final String GRAPHICS_INSTRUMENTATION_KEY = "se.evsavia.cs.instrument_graphics";
    private static final int EDT_INSTRUMENTATION_DEFAULT_PERIOD_MILLIS = 1000;

    private static final Font EDT_INSTRUMENTATION_FONT = new Font(Font.MONOSPACED, Font.BOLD, 11);
    /**
     * Fields are the event count, average and maximum dispatch time in milliseconds, and the share
     * of wall time spent dispatching.
     */
    private static final String EDT_INSTRUMENTATION_FMT =
            " events:%3d    avg:%4.1fms    max:%4.1fms    load:%5.1f%%";

    public static void displayInstrumentationInfo(JFrame frame) {
        String instrumentationProperty = System.getProperty(GRAPHICS_INSTRUMENTATION_KEY);
        if (instrumentationProperty == null) {
            return;
        }

        long nanosPerUpdate;
        try {
            // Milliseconds become nanoseconds, so "500" gives 500,000,000.
            nanosPerUpdate = 1000L * 1000L
                    * Integer.parseInt(instrumentationProperty);
        } catch (NumberFormatException e) {
            nanosPerUpdate = 1000L * 1000L * EDT_INSTRUMENTATION_DEFAULT_PERIOD_MILLIS;
        }

        JLabel label = new JLabel(" collecting EDT data...");
        label.setFont(EDT_INSTRUMENTATION_FONT);
        label.setOpaque(true);
        label.setBackground(Color.BLACK);
        label.setForeground(Color.WHITE);
        FontMetrics fontMetrics = label.getFontMetrics(EDT_INSTRUMENTATION_FONT);
        // The monospaced font gives every digit the same width, so measuring the zero-valued text
        // plus two characters' margin fits any later text.
        int width = fontMetrics
                .stringWidth(String.format(Locale.US, EDT_INSTRUMENTATION_FMT, 0, 0.0, 0.0, 0.0) + "XX");
        label.setBounds(0, 0, width, fontMetrics.getHeight() + 6);

        // Integer.MAX_VALUE as the layer keeps the label above every other layer of the frame.
        frame.getLayeredPane().add(label, Integer.valueOf(Integer.MAX_VALUE));

        final long nanosPerUpdateCopy = nanosPerUpdate;
        EventQueue instrumentingEventQueue = new EventQueue() {
            // Guards sum, max, n and lastUpdate, which each dispatch updates together.
            private Object lock = new Object();
            private long lastUpdate = System.nanoTime();
            private long max = Long.MIN_VALUE;
            private long sum = 0;
            private int n = 0;

            @Override
            protected void dispatchEvent(AWTEvent newEvent) {
                long t0 = System.nanoTime();
                super.dispatchEvent(newEvent);
                long t1 = System.nanoTime();
                long elapsed = (t1 - t0);
                String labelText = null;
                synchronized (lock) {
                    sum += elapsed;
                    max = Math.max(max, elapsed);
                    ++n;
                    long totalElapsed = t1 - lastUpdate;
                    // Example: 50 events taking 200 ms in total over a 1000 ms window show avg 4.0
                    // ms and load 20.0%.
                    if (totalElapsed > nanosPerUpdateCopy) {
                        labelText = String.format(Locale.US, EDT_INSTRUMENTATION_FMT, n,
                                sum / (1e6 * n), max / (1e6), 100.0 * sum / totalElapsed);
                        // Resetting starts a fresh window, so each report covers only the events
                        // since the previous one.
                        n = 0;
                        sum = 0;
                        max = Long.MIN_VALUE;
                        lastUpdate = t1;
                    }
                }
                if (labelText != null) {
                    final String labelTextCopy = labelText;
                    // The label text is set through super.dispatchEvent after t1 is taken, so
                    // updating the label is not counted in the statistics.
                    super.dispatchEvent(new InvocationEvent(this, () -> {
                        label.setText(labelTextCopy);
                    }));
                }
            }
        };

        // Pushing makes this queue replace the system queue, so every later event passes through
        // the timed dispatchEvent.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(instrumentingEventQueue);
    }
}
