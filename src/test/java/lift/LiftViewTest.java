/*
 * Tests LiftView and the passengers it creates, driving the lift by hand with moveLift, openDoors
 * and closeDoors and checking which passenger moves succeed or throw IllegalStateException. Each
 * passenger is drawn at random from createPassenger and kept only if its start and destination
 * floors fit the test. The calls must come in this order: begin, enterLift once the doors are open
 * at the lift's floor, exitLift at the destination floor, then end. The both helper runs one
 * passenger's action on a second thread while the test thread runs the other's, so two passengers
 * act at the same time.
 */
package lift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import se.evsavia.cs.util.SwingAccess;

class LiftViewTest {
  private final LiftView view = new LiftView();

  /** createPassenger picks floors at random, so draw until one fits the test. */
  private Passenger passenger(Predicate<Passenger> wanted) {
    // There is no limit on draws, so the predicate must be one that some generated passenger can
    // meet, or this never returns.
    Passenger passenger;
    do {
      passenger = view.createPassenger();
    } while (!wanted.test(passenger));
    return passenger;
  }

  private static int x(Passenger passenger) {
    // The cast fails with ClassCastException unless createPassenger returned a WalkingPassenger;
    // getX is read through SwingAccess.getConfined rather than directly.
    return SwingAccess.getConfined(((WalkingPassenger) passenger)::getX);
  }

  /** Runs the action for both passengers at once, from two threads. */
  private static void both(Passenger a, Passenger b, Consumer<Passenger> action) {
    // runAsync runs on the common pool; join waits for it and rethrows any failure in a's action,
    // including a failed assertion, wrapped in a CompletionException.
    CompletableFuture<Void> other = CompletableFuture.runAsync(() -> action.accept(a));
    action.accept(b);
    other.join();
  }

  @Test void liftCarriesTwoPassengersTogetherAsMainCarriesOne() {
    Passenger a = passenger(p -> p.getStartFloor() == 1 && p.getDestinationFloor() == 0);
    Passenger b = passenger(p -> p.getStartFloor() == 1 && p.getDestinationFloor() == 0);
    both(a, b, Passenger::begin);
    // Two passengers who begin at the same floor at the same moment must not stand at the same x.
    assertNotEquals(x(a), x(b));
    // The lift is taken to start at floor 0, so it is moved up to floor 1, where both passengers
    // wait.
    view.moveLift(0, 1);
    view.openDoors(1);
    both(a, b, Passenger::enterLift);
    assertTrue(a.toString().contains("now in lift"), a.toString());
    // Inside the lift the two passengers also keep apart.
    assertNotEquals(x(a), x(b));
    view.closeDoors(1);
    view.moveLift(1, 0);
    view.openDoors(0);
    both(a, b, p -> {
      p.exitLift();
      assertTrue(p.toString().contains("now in floor 0"), p.toString());
      p.end();
    });
    view.closeDoors(0);
    // After end, the passenger reports no floor and state DONE.
    assertEquals("Passenger [from 1 to 0, now in none, state DONE]", a.toString());
    assertEquals("Passenger [from 1 to 0, now in none, state DONE]", b.toString());
  }

  @Test void walkingIntoClosedDoorsFails() {
    Passenger p = passenger(q -> q.getStartFloor() == 0);
    p.begin();
    // The lift is at floor 0, level with the passenger, but its doors were never opened.
    Exception e = assertThrows(IllegalStateException.class, p::enterLift);
    assertTrue(e.getMessage().startsWith("Collided with door"), e.getMessage());
  }

  @Test void walkingIntoLiftAtAnotherFloorFails() {
    Passenger p = passenger(q -> q.getStartFloor() == 1);
    p.begin();
    // The doors open at floor 1 while the lift is still at floor 0.
    view.openDoors(1);
    Exception e = assertThrows(IllegalStateException.class, p::enterLift);
    assertTrue(e.getMessage().startsWith("Lift not level with floor"), e.getMessage());
  }

  @Test void exitingBeforeTheDestinationFails() {
    // With a destination other than 1, leaving the lift at floor 1 must be refused.
    Passenger p = passenger(q -> q.getStartFloor() == 0 && q.getDestinationFloor() != 1);
    p.begin();
    view.openDoors(0);
    p.enterLift();
    view.closeDoors(0);
    view.moveLift(0, 1);
    view.openDoors(1);
    Exception e = assertThrows(IllegalStateException.class, p::exitLift);
    assertTrue(e.getMessage().startsWith("Exiting to wrong floor"), e.getMessage());
  }

  @Test void enteringBeforeBeginningFails() {
    // begin is never called before enterLift.
    assertThrows(IllegalStateException.class, view.createPassenger()::enterLift);
  }
}
