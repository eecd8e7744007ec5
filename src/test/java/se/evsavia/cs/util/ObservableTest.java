/*
 * Tests Observable through a Counter subclass that calls runStateChangeListeners after each write
 * of its value. It checks that when runs its action only once, the first time its condition holds.
 * It also checks that addSwingListener passes only changed values, in order, and on the event
 * dispatch thread.
 */
package se.evsavia.cs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ObservableTest {
    /** A state with one value that changes from the calling thread. */
    private static class Counter extends Observable {
        /**
         * The listeners' lambdas read this field and may run on another thread, so volatile makes
         * each write visible to them.
         */
        private volatile int value;

        void set(int value) {
            this.value = value;
            runStateChangeListeners();
        }
    }

    @Test
    void whenRunsItsActionOnceTheFirstTimeItsConditionHolds() {
        Counter counter = new Counter();
        AtomicInteger runs = new AtomicInteger();
        counter.when(() -> counter.value > 1, runs::incrementAndGet);
        counter.set(1);
        assertEquals(0, runs.get());
        counter.set(2);
        counter.set(3);
        assertEquals(1, runs.get());
    }

    @Test
    void swingListenerGetsEachChangedValueInOrderOnTheSwingThread() throws Exception {
        Counter counter = new Counter();
        List<Integer> seen = new ArrayList<>();
        counter.addSwingListener(() -> counter.value, v -> {
            assertTrue(SwingUtilities.isEventDispatchThread());
            seen.add(v);
        });
        // 0 equals the starting value and each repeat equals the value before it, so only 1, 2 and
        // 3 count as changes.
        for (int v : new int[] { 0, 1, 1, 2, 2, 3 }) {
            counter.set(v);
        }
        // This empty task is queued behind any listener calls already posted, so once it returns
        // those calls have run.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of(1, 2, 3), seen);
    }
}
