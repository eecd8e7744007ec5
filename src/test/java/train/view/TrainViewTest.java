/*
 * Tests TrainView and the routes it loads from RouteData. loadRoute hands out one route per call
 * and throws after the last. Route.next gives a route's segments in a loop that starts again after
 * the last one. Segment.enter throws if the segment is busy, or if it runs on a different thread
 * from the next call that returned that segment. runOnThread catches what a worker thread throws,
 * so the test thread can check the type and message.
 */
package train.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import train.model.Route;
import train.model.Segment;
import train.view.autogen.RouteData;

class TrainViewTest {

	/** Runs the task on a new thread and returns what it threw (null if nothing). */
	private static Throwable runOnThread(final Runnable task) throws InterruptedException {
		final AtomicReference<Throwable> thrown = new AtomicReference<>();
		// Catching Throwable also keeps failed assertions and other Errors from the task.
		final Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (final Throwable err) {
				thrown.set(err);
			}
		});
		t.start();
		// join makes the task's write to thrown visible before it is read.
		t.join();
		return thrown.get();
	}

	@Test
	void trainGoesRoundItsRouteAndOnAgain() {
		final Route route = new TrainView().loadRoute();
		// The test counts two characters of the route string per segment, so a string of 2n
		// characters gives n segments.
		final int length = RouteData.ROUTES[0].length() / 2;
		final List<Segment> taken = new ArrayList<>();
		// The loop goes length + 3 times. It holds at most three segments entered by exiting the
		// one four places back. For example, at i = 3 the list holds four segments and taken[0] is
		// exited.
		for (int i = 0; i < length + 3; i++) {
			final Segment head = route.next();
			head.enter();
			taken.add(head);
			if (taken.size() > 3) {
				taken.get(taken.size() - 4).exit();
			}
		}
		// The first lap gives length distinct segments, and the next three repeat the first three
		// in order.
		assertEquals(length, new HashSet<>(taken).size());
		assertEquals(taken.subList(0, 3), taken.subList(length, length + 3));
	}

	@Test
	void loadingPastTheLastRouteThrows() {
		final TrainView view = new TrainView();
		for (int i = 0; i < RouteData.ROUTES.length; i++) {
			view.loadRoute();
		}
		assertEquals("no more routes available", assertThrows(IllegalStateException.class, view::loadRoute).getMessage());
	}

	@Test
	void enteringABusyCrossingThrows() throws InterruptedException {
		final TrainView view = new TrainView();
		final Route first = view.loadRoute();
		final Route second = view.loadRoute();
		final Set<Segment> firstTrack = new HashSet<>();
		for (int i = 0; i < RouteData.ROUTES[0].length() / 2; i++) {
			firstTrack.add(first.next());
		}
		Segment crossing = null;
		// The loop stops at the first segment of the second route that is also on the first
		// route's lap.
		for (int i = 0; i < RouteData.ROUTES[1].length() / 2 && crossing == null; i++) {
			final Segment s = second.next();
			crossing = firstTrack.contains(s) ? s : null;
		}
		assertNotNull(crossing);
		// The test thread got this segment from second.next(), so it may enter it, and it now
		// holds it.
		crossing.enter();

		final Segment busy = crossing;
		final Throwable err = runOnThread(() -> {
			// The worker calls first.next until the crossing comes round, so next and enter both
			// run on the worker. The only error left is the busy segment. The segment is in
			// firstTrack, so the loop ends within one lap.
			while (first.next() != busy) {
				// Drive the other train up to the crossing.
			}
			busy.enter();
		});
		assertEquals(IllegalStateException.class, err.getClass());
		assertEquals("Entered busy segment: " + busy, err.getMessage());
		// The message names the test thread, which still holds the crossing.
		assertTrue(err.getMessage().contains("owner=" + Thread.currentThread().getName()), err.getMessage());
	}

	@Test
	void enterOnAnotherThreadThanNextThrows() throws InterruptedException {
		final Segment s = new TrainView().loadRoute().next();
		// next ran on the test thread but enter runs on a new one.
		final Throwable err = runOnThread(s::enter);
		assertEquals(IllegalStateException.class, err.getClass());
		assertEquals("Route.next() and Segment.enter() called from different threads", err.getMessage());
	}
}
