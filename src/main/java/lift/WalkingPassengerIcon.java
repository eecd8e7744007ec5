/*
 * Draws one passenger as a 32 by 60 stick figure, in a color picked at random per icon, from
 * precomputed walking, waiting and angry frames. The owning label sets the pose through step, skip
 * and standWaiting while walking, and through interpolation, distortion and the angry sequences
 * when it goes mad. paintIcon renders whatever state those calls left. A frame index of -1 marks a
 * pose outside the walking cycle.
 */
package lift;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import lift.autogen.AnimationFrames;

import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.RandomSet;
import se.evsavia.cs.util.SwingAccess;

class WalkingPassengerIcon implements Icon {

  private static final BasicStroke STROKE = new BasicStroke(GraphicsSettings.SIMPLIFIED_GRAPHICS ? 1 : 3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  private static final int[] SHAKE_FIST_SEQUENCE = { 4, 3, 2, 3, 4 };
  private static final int[] LOWER_HAND_SEQUENCE = { 4, 3, 2, 1, 0 };
  private static RandomSet<Color> COLORS = new RandomSet<>(
      new Color( 0, 0, 0),
      new Color( 0, 0,224),
      new Color( 0,112, 0),
      new Color(208, 0, 0));

  private final Color color = COLORS.pick();
  private int frameIndex = 0;
  private AnimationFrame current = AnimationFrames.WALKING_FRAMES[0];
  private AnimationFrame toInterpolateTo = null;
  private double distortion = 0;
  private float interpolation = 0;


  public void standWaiting() {
    current = AnimationFrames.WAITING_FRAME;
    // -1 tells callers the figure is not mid-walk; the next skip(n) then lands on index n - 1.
    frameIndex = -1;
    interpolation = 0;
    toInterpolateTo = null;
  }

  public void step() {
    skip(GraphicsSettings.SIMPLIFIED_GRAPHICS ? 2 : 1);
  }

  public void skip(int n) {
    // Wraps around the walking cycle; for example, with 8 frames, index 6 plus 3 gives 1.
    frameIndex = (frameIndex + n) % AnimationFrames.WALKING_FRAMES.length;
    current = AnimationFrames.WALKING_FRAMES[frameIndex];
    interpolation = 0;
    toInterpolateTo = null;
  }

  public void interpolateToRaisedArms(float interpolation) {
    // Targets the last angry frame; paintIcon mixes it with the current frame by the given
    // fraction, from 0 to 1.
    toInterpolateTo = AnimationFrames.ANGRY_FRAMES[AnimationFrames.ANGRY_FRAMES.length - 1];
    this.interpolation = interpolation;
  }

  public int currentFrame() {
    return frameIndex;
  }

  public void distort(double distortion) {
    this.distortion = distortion;
  }

  public void shakeFist(Component component, long delayMillis) {
    anger(SHAKE_FIST_SEQUENCE, component, delayMillis);
  }

  public void lowerHand(Component component, long delayMillis) {
    anger(LOWER_HAND_SEQUENCE, component, delayMillis);
  }

  /**
   * Shows each listed angry frame and repaints the component, pausing delayMillis after each.
   */
  private void anger(int[] frames, Component component, long delayMillis) {
    for (int frame : frames) {
      AnimationFrame next = AnimationFrames.ANGRY_FRAMES[frame];
      SwingAccess.deferToSwingThreadAndSleep(() -> {
        current = next;
        frameIndex = -1;
        interpolation = 0;
        toInterpolateTo = null;
        component.repaint();
      }, delayMillis);
    }
  }

  /**
   * Horizontal extent of the current frame, used in door collision checks; interpolation and
   * distortion are not included.
   */
  public int[] getXBounds() {
    return current.xbounds;
  }

  @Override
  public void paintIcon(Component c, Graphics graphics, int x, int y) {
    // Draws on a copy of the graphics, so the transforms and stroke do not leak to the caller.
    Graphics2D g = (Graphics2D) graphics.create();
    g.translate(x, y);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.SIMPLIFIED_GRAPHICS ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
    g.setStroke(STROKE);
    g.setColor(color);
    // At distortion 1 the figure shifts up 15 pixels, grows 25% taller and leans by 0.15 rad
    // around (0, 60).
    if (distortion != 0) {
      g.translate(0, -60 * distortion * 0.25);
      g.scale(1, 1 + 0.25 * distortion);
      g.rotate(-0.15 * distortion, 0, 60);
    }
    AnimationFrame toDraw = toInterpolateTo == null ? current : AnimationFrame.between(current, toInterpolateTo, interpolation);
    g.draw(toDraw.body);
    g.fill(toDraw.head);
    g.dispose();
  }

  @Override
  public int getIconWidth() {
    return 32;
  }

  @Override
  public int getIconHeight() {
    return 60;
  }
}
