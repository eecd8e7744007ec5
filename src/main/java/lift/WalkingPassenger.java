/*
 * Animates one passenger as a Swing label that shows a stick-figure icon with its destination
 * number above it. The label walks onto its start floor, into the lift cage, out onto the
 * destination floor and off screen. The lifecycle calls begin, enterLift, exitLift and end must
 * come in that order: each is synchronized, and each checks and advances a private state, so a
 * call out of order throws. The calling thread drives the animation. It reads positions through
 * SwingAccess.getConfined and hands each frame to the Swing thread with a pause after it. While
 * crossing a door, a check runs after each step; on a bad crossing the passenger goes mad, jumping
 * back to its start floor and cursing, and then an IllegalStateException is thrown.
 */
package lift;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingConstants;

import lift.autogen.AnimationFrames;

import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.SwingAccess;

class WalkingPassenger extends JLabel implements Passenger {
  private static final int NBR_WALKING_FRAMES = AnimationFrames.WALKING_FRAMES.length;
  /**
   * Pixels moved per animation step. With, say, 8 walking frames this is 4, or 8 in simplified
   * mode, so one full walking cycle covers 32 or 64 pixels; integer division drops any remainder.
   */
  private static final int STEP_SIZE = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 64 / NBR_WALKING_FRAMES : 32 / NBR_WALKING_FRAMES;
  private static final Font PASSENGER_FONT = GraphicsSettings.SIMPLIFIED_GRAPHICS
          ? new Font("SansSerif", Font.BOLD, 11)
          : new Font("SansSerif", Font.BOLD, 12).deriveFont(AffineTransform.getScaleInstance(1.3, 1));
  private static final String WTF = "#@$%?!";
  private static final Font WTF_FONT = SwingAccess.fontWithNameOrDefault("Comic Sans MS", Font.PLAIN, 15, "SansSerif");
  private static final long PASSENGER_ERROR_FLASH_TIME = 100L;

  private static final Random rand = new Random();

  private enum PassengerState {
    NOT_STARTED,
    WALKING_IN,
    WAITING_TO_ENTER,
    ENTERING,
    IN_LIFT,
    EXITING,
    EXITED,
    WALKING_OUT,
    DONE,
    ERROR
  }

  private final int from;
  private final int to;
  private final Floor fromFloor;
  private final Floor toFloor;
  private final LiftView.Cage cage;
  private final JLayeredPane layeredPane;
  /**
   * Pause between animation steps in milliseconds: 25, or 60 in simplified mode, plus 0 to 9 at
   * random, so passengers walk at slightly different speeds. goMad also bases its timings on this
   * value.
   */
  private final int stepDelay = (GraphicsSettings.SIMPLIFIED_GRAPHICS ? 60 : 25) + rand.nextInt(10);
  private final WalkingPassengerIcon walker = new WalkingPassengerIcon();

  /**
   * Horizontal spot allocated by the current container. It is released and reallocated whenever
   * the passenger changes container or looks for a better spot.
   */
  private int placeToStand;
  private boolean isUpset = false;
  private PassengerState state = PassengerState.NOT_STARTED;

  /**
   * Sets a fixed 32 by 90 size, with the destination number centered above an icon that sits at
   * the bottom.
   */
  public WalkingPassenger(int from, int to, Floor fromFloor, Floor toFloor, LiftView.Cage cage, JLayeredPane layeredPane) {
    this.from = from;
    this.to = to;
    this.fromFloor = fromFloor;
    this.toFloor = toFloor;
    this.cage = cage;
    this.layeredPane = layeredPane;
    setSize(new Dimension(32, 90));
    setVerticalTextPosition(SwingConstants.TOP);
    setHorizontalTextPosition(SwingConstants.CENTER);
    setHorizontalAlignment(SwingConstants.CENTER);
    setVerticalAlignment(SwingConstants.BOTTOM);
    setIcon(walker);
    setText(Integer.toString(to));
    setFont(PASSENGER_FONT);
  }

  @Override public void paintComponent(Graphics graphics) {
    // When upset, a black rounded bubble is painted first, sized to the text plus 20 pixels and
    // given a small tail. super then draws the white curse text on top of it.
    if (isUpset) {
      // Speech bubble behind the curse text
      Graphics2D g = (Graphics2D) graphics;
      FontMetrics fontMetrics = g.getFontMetrics();
      int w = getWidth();
      // The text width plus 20 pixels of padding.
      int bubbleWidth = fontMetrics.stringWidth(getText()) + 20;
      int y = 2;
      int x = (getWidth() - bubbleWidth) / 2;
      int rounding = 20;
      // The tail triangle sits just left of center and runs from the bubble bottom at y + 26 down
      // to y + 34.
      int[] xPoints = { w / 2 - 6, w / 2 - 12, w / 2 - 8 };
      int[] yPoints = { y + 34, y + 26, y + 26 };

      g.setColor(Color.BLACK);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.SIMPLIFIED_GRAPHICS ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
      g.fillRoundRect(x, y, bubbleWidth, 26, rounding, rounding);
      g.fillPolygon(xPoints, yPoints, xPoints.length);
    }
    super.paintComponent(graphics);
  }

  /**
   * Switches the label to white curse text; isUpset makes paintComponent add the bubble behind it.
   */
  public void curse() {
    isUpset = true;
    setForeground(Color.WHITE);
    setFont(WTF_FONT);
    setText(WTF);
  }

  private void walkTo(int newPosition, boolean startAtZero) {
    walkTo(newPosition, startAtZero, null);
  }

  /**
   * Walks from the current x to newPosition. With startAtZero the walk is planned to end on the
   * standing pose at exactly newPosition. Without it the figure just takes rawSteps + 1 steps and
   * keeps its walking frame.
   */
  private void walkTo(int newPosition, boolean startAtZero, Floor priorFloorToCheckCollisions) {
    int distance = newPosition - SwingAccess.getConfined(this::getX);
    int rawSteps = distance / STEP_SIZE;
    SwingAccess.deferToSwingThread(() -> {
      // A standing figure has frame -1, so it takes one step first to get a valid walking frame
      // before the steps are counted.
      if (walker.currentFrame() < 0) {
        walker.step();
      }
    });
    if (startAtZero) {
      // mod is how many steps the walk ends short of a whole cycle. Example with 8 frames, frame 2
      // and 13 raw steps: mod = (13 + 8 - 2) % 8 = 3, and minWalk = 10.
      int mod = (rawSteps + NBR_WALKING_FRAMES - walker.currentFrame()) % NBR_WALKING_FRAMES;
      int minWalk = rawSteps - mod;
      // For a walk of two cycles or more, or one with a large leftover, the step count is rounded
      // up to whole cycles and the exact distance is spread over them. For example, 20 raw steps
      // with 8 frames and a nonzero mod become 24.
      if (rawSteps >= 2 * NBR_WALKING_FRAMES || mod >= 0.8 * NBR_WALKING_FRAMES) {
        if (mod != 0) {
          // Round up to a whole number of walking cycles
          rawSteps = (rawSteps / NBR_WALKING_FRAMES + 1) * NBR_WALKING_FRAMES;
        }
        advanceImage(rawSteps, distance, priorFloorToCheckCollisions);
      } else {
        // Short walk: take minWalk steps, then split the remaining steps in two halves and skip
        // frames between them.
        advanceImage(minWalk, priorFloorToCheckCollisions);
        int remaining = (newPosition - SwingAccess.getConfined(this::getX)) / STEP_SIZE;
        int cutOff = remaining / 2;
        int rest = remaining - cutOff;
        advanceImage(cutOff, priorFloorToCheckCollisions);
        SwingAccess.deferToSwingThread(() -> walker.skip(NBR_WALKING_FRAMES - remaining));
        advanceImage(rest, priorFloorToCheckCollisions);
      }
      // Whichever branch ran, snap to the standing pose at the exact target.
      SwingAccess.deferToSwingThread(() -> {
        walker.standWaiting();
        setLocation(newPosition, 0);
        repaint();
      });
    } else {
      advanceImage(rawSteps + 1, priorFloorToCheckCollisions);
    }
  }

  private void advanceImage(int steps, Floor priorFloorToCheckCollisions) {
    advanceImage(steps, steps * STEP_SIZE, priorFloorToCheckCollisions);
  }

  /**
   * Moves in steps equal slices of totalDistance, one frame per step. Step i is drawn at x + (i -
   * 1) * pixelStep, so the first frame stays at the starting x. The door check runs on the calling
   * thread after each step, so a failure stops the walk partway.
   */
  private void advanceImage(int steps, int totalDistance, Floor priorFloorToCheckCollisions) {
    int x = SwingAccess.getConfined(this::getX);
    float pixelStep = totalDistance / (float) steps;
    int i = 0;
    while (i++ < steps) {
      int iCopy = i;
      SwingAccess.deferToSwingThreadAndSleep(() -> {
        walker.step();
        setLocation(Math.round(x + (iCopy - 1) * pixelStep), 0);
        repaint();
      }, stepDelay);
      checkLiftLevelWith(priorFloorToCheckCollisions);
    }
    // When rounding pixelStep * steps misses the total, set the exact end position.
    if (Math.round(pixelStep * steps) != totalDistance) {
      SwingAccess.deferToSwingThread(() -> {
        setLocation(x + totalDistance, 0);
        repaint();
      });
    }
  }

  // Fails when the passenger crosses a door edge at the wrong floor, into a closed door or into a lift that is not level
  private void checkLiftLevelWith(Floor priorFloorToCheckCollisions) {
    if (priorFloorToCheckCollisions == null) return;
    // Built before the confined block, because toString itself goes through getConfined.
    String str = this.toString();
    String complaint = SwingAccess.getConfined(() -> {
      // The door x depends on whether the cage is the parent, since getX is relative to the
      // parent.
      int doorX = getParent() == cage ? 96 : 320;
      int[] bounds = walker.getXBounds();
      int min = bounds[0] + getX();
      int max = bounds[1] + getX();
      // A crash means the figure's drawn x span straddles an edge at doorX or at doorX + 96.
      boolean crashLeft = min < doorX && max >= doorX;
      boolean crashRight = min < doorX + 96 && max >= doorX + 96;
      // Crossing the far edge while the cage is at a floor other than the destination is reported
      // before any door or level problem.
      if (crashRight && cage.currentFloor().getFloorNumber() != to)
        return "Exiting to wrong floor: " + str;
      else if (crashLeft || crashRight) {
        if (!priorFloorToCheckCollisions.doorsAreFullyOpen()) {
          return "Collided with door: " + str;
        } else if (cage.getY() != priorFloorToCheckCollisions.getY()) {
          return "Lift not level with floor: " + str;
        }
      }
      return null;
    });
    if (complaint != null) {
      goMad();
      throw new IllegalStateException(complaint);
    }
  }

  // Flashes, jumps back to the start floor and shakes a fist
  public synchronized void goMad() {
    // ERROR has no transition out, so any later lifecycle call throws.
    state = PassengerState.ERROR;
    // The return point is in the parent's parent coordinates, shifted 48 pixels left so the
    // centered icon stays put when the label widens by 96 below.
    int xReturn = SwingAccess.getConfined(() -> getX() + getParent().getX() - 3*16);
    int yReturn = SwingAccess.getConfined(() -> getY() + getParent().getY());
    // Frees the places held on the floor and in the cage and moves the label onto the layered
    // pane, so it can travel between containers. It then reserves a new spot on the start floor.
    SwingAccess.deferToSwingThread(() -> {
      PassengerContainer parent = (PassengerContainer) getParent();
      parent.releasePlaceToStandFor(this);
      if (parent != cage)
        cage.releasePlaceToStandFor(this);
      parent.remove(this);
      parent.repaint();
      setSize(new Dimension(128, 90));
      layeredPane.add(this, JLayeredPane.PALETTE_LAYER);
      setLocation(xReturn, yReturn);
      placeToStand = fromFloor.allocatePlaceToStandFor(this);
    });
    // Fifteen off/on blinks of 100 ms each, about three seconds in all.
    for (int i = 0; i < 15; i++) {
      SwingAccess.deferToSwingThreadAndSleep(() -> setVisible(false), PASSENGER_ERROR_FLASH_TIME);
      SwingAccess.deferToSwingThreadAndSleep(() -> setVisible(true), PASSENGER_ERROR_FLASH_TIME);
    }
    SwingAccess.deferToSwingThread(() -> setText(""));
    // xDiff is the horizontal distance to the reserved spot and yDiffStep the vertical change per
    // pixel, so the jump moves one pixel per frame along a line toward the spot.
    int xDiff = -SwingAccess.getConfined(() -> xReturn - fromFloor.getX() - (placeToStand - 3*16));
    int xDirection = xDiff >= 0 ? 1 : -1;
    double yDiffStep = SwingAccess.getConfined(() -> (double) (yReturn - fromFloor.getY()) / xDiff);
    int xOrigin = SwingAccess.getConfined(this::getX);
    int yOrigin = SwingAccess.getConfined(this::getY);
    int absoluteXDiff = Math.abs(xDiff);
    int yJumpHeight = 15;
    // Example: with stepDelay 30 and a 120-pixel jump, the delay is 900 / 120 = 7 ms per pixel,
    // about 0.84 s in all.
    int stepDelay = absoluteXDiff >= 96
        ? (30 * this.stepDelay) / absoluteXDiff // Bound the total jump time for longer distances
        : this.stepDelay;
    // Each pixel adds a sine arc that peaks 15 pixels up halfway. Meanwhile the arms blend toward
    // the raised pose and the body stretches by the same sine.
    for (int i = 0, j = 1; i < absoluteXDiff; i++, j++) {
      final double angle = Math.PI * j / absoluteXDiff;
      final double y = -yJumpHeight * Math.sin(angle);
      final int x = xOrigin + i * xDirection;
      final int y0 = (int) Math.round(yOrigin + i * yDiffStep + y);
      SwingAccess.deferToSwingThreadAndSleep(() -> {
        walker.interpolateToRaisedArms((float) (angle / Math.PI));
        walker.distort(Math.sin(angle));
        setLocation(x, y0);
      }, stepDelay);
    }
    SwingAccess.deferToSwingThread(() -> {
      walker.distort(0);
      curse();
    });
    // Three fist shakes at twice the walking delay per frame, then the hand is lowered at three
    // times it.
    for (int i = 0; i < 3; i++) {
      walker.shakeFist(this, 2 * this.stepDelay);
    }
    walker.lowerHand(this, 3 * this.stepDelay);
  }

  /**
   * Guards the lifecycle: throws unless the current state is startState, then moves to endState.
   */
  private void checkStateTransition(PassengerState startState, PassengerState endState) {
    if (startState != state) {
      throw new IllegalStateException("passenger required to be in state " + startState + ": " + this);
    }
    state = endState;
  }

  /**
   * Releases and re-requests a spot in the current container, then walks to whatever spot comes
   * back.
   */
  public synchronized void tryFindBetterPlaceToStand() {
    PassengerContainer parent = (PassengerContainer) getParent();
    parent.releasePlaceToStandFor(this);
    placeToStand = parent.allocatePlaceToStandFor(this);
    walkTo(placeToStand, true);
  }

  public int getStartFloor() { return from; }
  public int getDestinationFloor() { return to; }

  /**
   * Adds the label on the Swing thread, fully off the left edge of the start floor, then walks it
   * to an allocated spot.
   */
  public synchronized void begin() {
    checkStateTransition(PassengerState.NOT_STARTED, PassengerState.WALKING_IN);
    SwingAccess.deferToSwingThread(() -> {
      fromFloor.add(this);
      setLocation(-2 * 16, 0);
    });
    placeToStand = fromFloor.allocatePlaceToStandFor(this);
    walkTo(placeToStand, true);
    checkStateTransition(PassengerState.WALKING_IN, PassengerState.WAITING_TO_ENTER);
  }

  /**
   * The target is the cage spot translated into floor coordinates, and collisions are checked
   * against the start floor. Only after arriving is the label moved into the cage, with its x
   * converted back into cage coordinates.
   */
  public synchronized void enterLift() {
    checkStateTransition(PassengerState.WAITING_TO_ENTER, PassengerState.ENTERING);
    fromFloor.releasePlaceToStandFor(this);
    placeToStand = cage.allocatePlaceToStandFor(this);
    walkTo(placeToStand + (cage.getX() - fromFloor.getX()), true, fromFloor);
    SwingAccess.deferToSwingThread(() -> {
      fromFloor.remove(this);
      cage.add(this);
      setLocation(getX() + (fromFloor.getX() - cage.getX()), getY());
    });
    checkStateTransition(PassengerState.ENTERING, PassengerState.IN_LIFT);
  }

  /**
   * Moves the label from the cage to the floor the cage is at now, converting x. It then walks
   * out, checking against the destination floor, so arriving at the wrong floor shows up as a
   * crash in checkLiftLevelWith.
   */
  public synchronized void exitLift() {
    checkStateTransition(PassengerState.IN_LIFT, PassengerState.EXITING);
    cage.releasePlaceToStandFor(this);
    SwingAccess.deferToSwingThread(() -> {
      cage.remove(this);
      PassengerContainer parent = cage.currentFloor();
      parent.add(this);
      setLocation(getX() + (cage.getX() - parent.getX()), getY());
    });
    walkTo(26*16, false, toFloor);
    checkStateTransition(PassengerState.EXITING, PassengerState.EXITED);
  }

  /**
   * Walks to x 629 with no collision checks, then removes the label from the destination floor.
   */
  public synchronized void end() {
    checkStateTransition(PassengerState.EXITED, PassengerState.WALKING_OUT);
    walkTo(629, false);
    SwingAccess.deferToSwingThread(() -> { toFloor.remove(this); toFloor.repaint(); });
    checkStateTransition(PassengerState.WALKING_OUT, PassengerState.DONE);
  }

  @Override public String toString() {
    // After goMad the parent is the layered pane, which is not a PassengerContainer, so the
    // location reads as forcibly returned.
    String currentLocation = SwingAccess.getConfined(() -> {
      Container parent = getParent();
      if (parent == null) return "none";
      if (parent instanceof PassengerContainer) return parent.toString();
      return from + " (forcibly returned)";
    });
    return "Passenger [from " + from + " to " + to + ", now in " + currentLocation + ", state " + state + "]";
  }
}
