package train;

import java.util.ArrayDeque;
import java.util.Deque;

import train.model.Route;
import train.model.Segment;
import train.view.TrainView;

/**
 * Opens the train map and runs one train, three segments long, round its
 * route.
 */
public class Main {

	/**
	 * Starts the simulation.
	 *
	 * @param args
	 *            not used
	 */
	public static void main(String[] args) {
		TrainView view = new TrainView();
		Thread train = new Thread(() -> {
			// next() and enter() must be called by the train's own thread, so the route is used
			// only inside it.
			Route route = view.loadRoute();
			Deque<Segment> taken = new ArrayDeque<>();
			while (true) {
				Segment head = route.next();
				head.enter();
				taken.addFirst(head);
				// The new segment is entered before the oldest is exited, so the train briefly
				// holds four.
				if (taken.size() > 3) {
					taken.removeLast().exit();
				}
			}
		});
		train.start();
	}
}
