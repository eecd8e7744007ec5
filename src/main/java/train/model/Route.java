package train.model;

/**
 * A closed route: a ring of segments that one train goes round.
 */
public interface Route {

	/**
	 * Gives the route's next segment, going on from the first one again after
	 * the last. Call it from the train's own thread (not from a constructor):
	 * that thread then enters the segment.
	 *
	 * @return the segment after the one given last
	 * @throws IllegalStateException
	 *             if called from a constructor
	 */
	Segment next();
}
