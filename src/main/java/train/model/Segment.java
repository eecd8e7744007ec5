package train.model;

/**
 * A piece of track on the map, shared by all routes that pass its position.
 * One train at a time may be on it.
 */
public interface Segment {

	/**
	 * Takes this segment and shows it in the route's colour. Must be called by
	 * the thread whose {@link Route#next()} gave the segment.
	 *
	 * @throws IllegalStateException
	 *             if the segment is busy, or if the calling thread has not
	 *             called {@link Route#next()}
	 */
	void enter();

	/**
	 * Frees this segment, then waits as long as the Rate slider says (until
	 * the slider moves, while it is at HALT). Do not call it while holding a
	 * monitor other threads need: they would wait out the delay too.
	 */
	void exit();
}
