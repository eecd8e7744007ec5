package lift;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;

import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.SwingAccess;

/**
 * A window with seven floors, a lift and passengers, driven from the program's own threads. Each
 * call animates in small steps and returns when the animation is done.
 */
public class LiftView {
  static {
    // This must run before any AWT class loads, which is why it sits in the static initializer.
    GraphicsAcceleration.enable();
  }

  private static final int NBR_FLOORS = 7;
  private static final int FLOOR_WIDTH = 672;
  private static final int FLOOR_HEIGHT = 100;
  /** The cage's doorway (96..192) lines up with the floors' doorway (320..416). */
  private static final int CAGE_X = 224;
  private static final int CAGE_WIDTH = 192;
  // Both below JLayeredPane.PALETTE_LAYER, where angry passengers go; floors paint over the cage.
  private static final Integer CAGE_LAYER = JLayeredPane.DEFAULT_LAYER;
  private static final Integer FLOOR_LAYER = JLayeredPane.DEFAULT_LAYER + 1;
  private static final int LIFT_STEP = 4;
  private static final int DOOR_STEP = 4;
  private static final int NBR_DOOR_STEPS = 12;
  private static final long STEP_DELAY = 25;

  private static final Random rand = new Random();

  private final Floor[] floors = new Floor[NBR_FLOORS];
  /**
   * Field initializers run before the constructor body, so the cage exists when createWindow sets
   * its bounds.
   */
  private final Cage cage = SwingAccess.getConfined(Cage::new);
  private final JLayeredPane layeredPane;

  /** Opens the window, with the lift at floor 0. */
  public LiftView() {
    layeredPane = SwingAccess.getConfined(this::createWindow);
  }

  private JLayeredPane createWindow() {
    JFrame frame = new JFrame("Lift");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().setBackground(Color.WHITE);
    frame.getContentPane().setPreferredSize(new Dimension(FLOOR_WIDTH, NBR_FLOORS * FLOOR_HEIGHT));
    JLayeredPane pane = frame.getLayeredPane();
    cage.setBounds(CAGE_X, yOf(0), CAGE_WIDTH, FLOOR_HEIGHT);
    pane.add(cage, CAGE_LAYER);
    for (int i = 0; i < NBR_FLOORS; i++) {
      floors[i] = new Floor(i);
      floors[i].setBounds(0, yOf(i), FLOOR_WIDTH, FLOOR_HEIGHT);
      // The floors are in a higher layer than the cage, so they paint over it. Being non-opaque,
      // they hide it only where they draw.
      pane.add(floors[i], FLOOR_LAYER);
    }
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    GraphicsSettings.displayInstrumentationInfo(frame);
    return pane;
  }

  private static int yOf(int floor) {
    // Floor 0 is at the bottom: yOf(0) = 600 and yOf(6) = 0.
    return (NBR_FLOORS - 1 - floor) * FLOOR_HEIGHT;
  }

  /** @return a new passenger, with a random start floor and a different random destination */
  public Passenger createPassenger() {
    int from = rand.nextInt(NBR_FLOORS);
    // The offset is 1 to 6, so to never equals from. For example, from 5 with an offset of 3 gives
    // 1.
    int to = (from + 1 + rand.nextInt(NBR_FLOORS - 1)) % NBR_FLOORS;
    return SwingAccess.getConfined(() -> new WalkingPassenger(from, to, floors[from], floors[to], cage, layeredPane));
  }

  /** Moves the lift from floor here to floor next. */
  public void moveLift(int here, int next) {
    int y0 = yOf(here);
    int distance = yOf(next) - y0;
    // 25 steps per floor of 100 pixels. When here == next, steps is 0 and nothing moves.
    int steps = Math.abs(distance) / LIFT_STEP;
    for (int i = 1; i <= steps; i++) {
      // Each y is computed from y0, so rounding does not accumulate, and step i = steps lands
      // exactly on yOf(next).
      int y = y0 + distance * i / steps;
      SwingAccess.deferToSwingThreadAndSleep(() -> cage.setLocation(CAGE_X, y), STEP_DELAY);
    }
  }

  /** Opens the doors at the given floor, whether the lift is there or not. */
  public void openDoors(int floor) {
    moveDoors(floors[floor], DOOR_STEP);
  }

  /** Closes the doors at the given floor. */
  public void closeDoors(int floor) {
    moveDoors(floors[floor], -DOOR_STEP);
  }

  private void moveDoors(Floor floor, int step) {
    // 12 × 4 = 48, half the doorway, so one call fully opens or closes the doors from either end.
    for (int i = 0; i < NBR_DOOR_STEPS; i++) {
      SwingAccess.deferToSwingThreadAndSleep(() -> floor.moveDoors(step), STEP_DELAY);
    }
  }

  /** The lift cage, where passengers ride; it moves in front of the floors' shaft. */
  class Cage extends PassengerContainer {
    private final Color cageColor = new Color(255, 240, 190);

    Cage() {
      // Places inside the doorway 96..192, the one nearest the exit first.
      super(160, 144, 128, 112, 96);
    }

    /** @return the floor that the cage is at, or nearest to */
    Floor currentFloor() {
      // This inverts yOf: y 600 gives 0, and y 550 rounds up to floor 1.
      return floors[Math.round((float) (yOf(0) - getY()) / FLOOR_HEIGHT)];
    }

    @Override protected void paintComponent(Graphics g) {
      g.setColor(cageColor);
      // The cage is painted only across the doorway span 96..192. It is 90 high to meet the feet,
      // with a 4 pixel floor below.
      g.fillRect(96, 0, 96, 90);
      g.setColor(Color.DARK_GRAY);
      g.drawRect(96, 0, 95, 89);
      g.fillRect(96, 90, 96, 4);
    }

    @Override public String toString() {
      return "lift";
    }
  }
}
