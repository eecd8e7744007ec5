package lift;

import java.awt.Color;
import java.awt.Graphics;

/**
 * One storey: where passengers wait, the floor they stand on, and the doors to the lift shaft.
 * The door state is only read and changed on the Swing thread.
 */
class Floor extends PassengerContainer {
  /** The doorway spans DOOR_X..DOOR_X + DOOR_WIDTH; each of the two door panels is half of it. */
  private static final int DOOR_X = 320;
  /**
   * Each panel is 48 wide; LiftView's 12 door steps of 4 move a panel exactly that far.
   */
  private static final int DOOR_WIDTH = 96;
  /** Feet of a 90 pixel high passenger at y = 0. */
  private static final int FLOOR_Y = 90;
  private static final Color FLOOR_COLOR = new Color(90, 90, 90);
  // See-through, so that passengers in the lift behind them stay visible.
  private static final Color DOOR_COLOR = new Color(80, 110, 140, 70);
  private static final Color DOOR_EDGE_COLOR = new Color(80, 110, 140);

  private final int floorNumber;
  /** How far each door panel has slid into its side of the doorway, 0 (closed) to DOOR_WIDTH / 2. */
  private int opening = 0;

  Floor(int floorNumber) {
    // Places left of the doorway, so that a figure waiting there does not reach x = 320.
    super(288, 248, 208, 168, 128, 88, 48, 8);
    this.floorNumber = floorNumber;
  }

  int getFloorNumber() {
    return floorNumber;
  }

  boolean doorsAreFullyOpen() {
    // Exact equality works because moveDoors clamps opening to land on 48.
    return opening == DOOR_WIDTH / 2;
  }

  /** Slides both door panels one step, opening when step > 0 and closing when step < 0. */
  void moveDoors(int step) {
    // Clamping keeps extra steps from overshooting: opening 46 plus a step of 4 gives 48, not 50.
    opening = Math.max(0, Math.min(DOOR_WIDTH / 2, opening + step));
    repaint();
  }

  @Override protected void paintComponent(Graphics g) {
    g.setColor(FLOOR_COLOR);
    // The floor is drawn on each side of the doorway and left open across it, so the cage shows
    // through.
    g.fillRect(0, FLOOR_Y, DOOR_X, getHeight() - FLOOR_Y);
    g.fillRect(DOOR_X + DOOR_WIDTH, FLOOR_Y, getWidth() - DOOR_X - DOOR_WIDTH, getHeight() - FLOOR_Y);
    // The frame lines sit just outside the doorway, so they never cover the panels.
    g.drawLine(DOOR_X - 1, 0, DOOR_X - 1, FLOOR_Y);
    g.drawLine(DOOR_X + DOOR_WIDTH, 0, DOOR_X + DOOR_WIDTH, FLOOR_Y);
    // At fully open, panel is 0 and nothing is drawn.
    int panel = DOOR_WIDTH / 2 - opening;
    if (panel > 0) {
      g.setColor(DOOR_COLOR);
      g.fillRect(DOOR_X, 0, panel, FLOOR_Y);
      // The right panel stays anchored to the doorway's right edge and shrinks towards it.
      g.fillRect(DOOR_X + DOOR_WIDTH - panel, 0, panel, FLOOR_Y);
      g.setColor(DOOR_EDGE_COLOR);
      // drawRect covers width + 1 pixels, hence the - 1.
      g.drawRect(DOOR_X, 0, panel - 1, FLOOR_Y - 1);
      g.drawRect(DOOR_X + DOOR_WIDTH - panel, 0, panel - 1, FLOOR_Y - 1);
    }
  }

  @Override public String toString() {
    return "floor " + floorNumber;
  }
}
