package lift;

/**
 * A passenger that a program moves from its start floor to its destination. Each call blocks
 * while the passenger walks, and the calls must come in the order begin, enterLift, exitLift, end;
 * a call out of order throws IllegalStateException.
 */
public interface Passenger {
  /** @return the floor where this passenger appears */
  int getStartFloor();

  /** @return the floor where this passenger wants to leave the lift */
  int getDestinationFloor();

  /** Walks in at the start floor to a place where it waits for the lift. */
  void begin();

  /**
   * Walks into the lift. Throws IllegalStateException if the doors are not open or the lift is not
   * level with the start floor.
   */
  void enterLift();

  /**
   * Walks out of the lift at the floor where it is. Throws IllegalStateException if that is not the
   * destination, or if the doors there are not open.
   */
  void exitLift();

  /** Walks away from the lift at the destination floor and leaves the view. */
  void end();
}
