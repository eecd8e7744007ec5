package se.evsavia.cs.util;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A fixed set of elements from which one can be picked at random, from any thread.
 */
public class RandomSet<T> {
    private final List<T> elements;

    @SafeVarargs
    public RandomSet(T... elements) {
        // List.of rejects null elements. With no elements, pick() throws.
        this.elements = List.of(elements);
    }

    /**
     * Returns one of the elements, chosen at random.
     */
    public T pick() {
        // ThreadLocalRandom keeps threads from contending for one generator.
        return elements.get(ThreadLocalRandom.current().nextInt(elements.size()));
    }
}
