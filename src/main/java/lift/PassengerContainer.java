package lift;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/** A see-through panel where passengers stand at places handed out nearest the door first. */
abstract class PassengerContainer extends JPanel {
  /** x of each place to stand, nearest the door first. */
  private final int[] places;
  /** Index into places held by each passenger. */
  private final Map<WalkingPassenger, Integer> taken = new HashMap<>();

  PassengerContainer(int... places) {
    // A null layout keeps the places' x positions as set.
    super(null);
    setOpaque(false);
    this.places = places;
  }

  /** @return the x of the free place nearest the door; the last place is shared when all are taken */
  synchronized int allocatePlaceToStandFor(WalkingPassenger passenger) {
    int i = 0;
    // The last index is never tested, so when every place is taken, the last one is shared.
    while (i < places.length - 1 && taken.containsValue(i)) {
      i++;
    }
    // put replaces any place the passenger already held, without freeing it for others first.
    taken.put(passenger, i);
    return places[i];
  }

  /** Frees the passenger's place, if it holds one. */
  synchronized void releasePlaceToStandFor(WalkingPassenger passenger) {
    taken.remove(passenger);
  }
}
