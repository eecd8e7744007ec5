package se.evsavia.cs.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * A state that tells listeners when it changes. Subclasses call
 * {@link #runStateChangeListeners()} after each change, outside their own lock, from whatever
 * thread made the change.
 */
public class Observable {
    /**
     * Copy-on-write lets listeners be added from any thread, even during a run. A listener added
     * mid-run is skipped in that pass.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Runs every listener, in the order they were added, on the calling thread.
     */
    protected void runStateChangeListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    /**
     * Adds a listener that is run on the changing thread at every state change.
     */
    public void addStateChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * The first time the condition holds at a state change, the action is run once, on the
     * changing thread; it is never run again.
     */
    public void when(BooleanSupplier condition, Runnable action) {
        AtomicBoolean done = new AtomicBoolean(false);
        addStateChangeListener(() -> {
            // get() is a cheap early exit; compareAndSet keeps the action to one run when two
            // threads see the condition at once.
            if (!done.get() && condition.getAsBoolean() && done.compareAndSet(false, true)) {
                action.run();
            }
        });
    }

    /**
     * At each state change the query is evaluated on the changing thread; when its value differs
     * from the last one, the new value is handed to the action on the Swing thread. The action is
     * not called for the value that the query has when the listener is added.
     */
    public <T> void addSwingListener(Supplier<T> query, Consumer<T> action) {
        // The one-element array serves both as a mutable holder the lambda can update and as the
        // lock. The starting value is read on the adding thread.
        Object[] last = { query.get() };
        addStateChangeListener(() -> {
            // The lock keeps comparing, remembering and queueing together, so values reach the
            // Swing thread in the order they were seen, even when several threads report changes.
            synchronized (last) {
                T value = query.get();
                if (!Objects.equals(value, last[0])) {
                    last[0] = value;
                    SwingUtilities.invokeLater(() -> action.accept(value));
                }
            }
        });
    }
}
