/*
 * Runs work on the Swing event thread for code on other threads, either returning a computed value
 * or pacing the caller. It also derives fonts with letter tracking or with a fallback family.
 */
package se.evsavia.cs.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

/**
 * Threading-related utility methods for Swing applications.
 */
public class SwingAccess {
    /**
     * The callable runs later on the event thread while the caller blocks in future.get. It must
     * not be called on the event thread itself, since get would wait for a task queued behind the
     * caller. Any failure surfaces as an Error.
     */
    public static <T> T getConfined(Callable<T> callable) {
        try {
            CompletableFuture<T> future = new CompletableFuture<>();
            SwingUtilities.invokeLater(() -> {
                try {
                    future.complete(callable.call());
                } catch (Exception e) {
                    future.completeExceptionally(e);
                    throw new Error(e);
                }
            });
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new Error(e);
        }
    }

    /**
     * The deadline is taken before the task runs, so the task's time counts toward timeMillis. For
     * example, a 30 ms task with 100 ms sleeps 70 ms, and a 120 ms task does not sleep. An
     * interrupt ends the wait early and sets the interrupt flag again.
     */
    public static void deferToSwingThreadAndSleep(Runnable task, long timeMillis) {
        try {
            long startTs = System.currentTimeMillis();
            long completionTs = startTs + timeMillis;
            SwingUtilities.invokeAndWait(task);
            long now = System.currentTimeMillis();
            if (now < completionTs) {
                Thread.sleep(completionTs - now);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new Error(e);
        }
    }

    public static void deferToSwingThread(Runnable task) {
        deferToSwingThreadAndSleep(task, 0);
    }

    public static Font fontWithTracking(Font font, double tracking) {
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.TRACKING, tracking);
        return font.deriveFont(attributes);
    }

    public static Font fontWithNameOrDefault(String name, int style, int size,
            String fallbackName) {
        // Family names are compared exactly and case-sensitively; with no match the fallback
        // family is used with the same style and size.
        for (String fontName : GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames()) {
            if (fontName.equals(name)) {
                return new Font(name, style, size);
            }
        }
        return new Font(fallbackName, style, size);
    }
}
