package lift;

/** Shows one passenger riding the lift from its start floor to its destination. */
public class Main {
  /** Opens the lift window and drives one passenger through it. */
  public static void main(String[] args) {
    LiftView view = new LiftView();
    Passenger passenger = view.createPassenger();
    int from = passenger.getStartFloor();
    int to = passenger.getDestinationFloor();
    passenger.begin();
    // The lift starts at floor 0.
    view.moveLift(0, from);
    view.openDoors(from);
    // enterLift needs the doors open and the lift level, so it must come between openDoors and
    // closeDoors.
    passenger.enterLift();
    view.closeDoors(from);
    view.moveLift(from, to);
    view.openDoors(to);
    passenger.exitLift();
    passenger.end();
    view.closeDoors(to);
  }
}
