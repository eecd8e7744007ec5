package lift;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/** One pose of the stick figure, built from its joint points. */
public class AnimationFrame {
  private static final float HEAD_RADIUS = 5;

  /** Neck, trunk, arms and legs, to be stroked. */
  public final Shape body;
  /** The head, to be filled. */
  public final Shape head;
  /** {min x, max x} of the figure, used for door collisions. */
  public final int[] xbounds;
  private final float[] joints;

  /**
   * Builds a pose from x, y pairs of the joints in this order: head centre, neck, hip, elbow 1,
   * hand 1, elbow 2, hand 2, knee 1, foot 1, knee 2, foot 2.
   */
  public AnimationFrame(float... joints) {
    // The array is stored as given, not copied, so between() can read the joints; changing it
    // later does not change body, head or xbounds.
    this.joints = joints;
    Path2D.Float path = new Path2D.Float();
    // Joint k sits at joints[2k], joints[2k + 1]. This call draws neck to hip, and the next ones
    // draw neck, elbow 1, hand 1 and so on.
    line(path, 1, 2);
    line(path, 1, 3, 4);
    line(path, 1, 5, 6);
    line(path, 2, 7, 8);
    line(path, 2, 9, 10);
    body = path;
    // The box is centred on joint 0: a head centre of (16, 13) gives a box from 11 to 21 each way.
    head = new Ellipse2D.Float(joints[0] - HEAD_RADIUS, joints[1] - HEAD_RADIUS, 2 * HEAD_RADIUS, 2 * HEAD_RADIUS);
    Rectangle2D bounds = body.getBounds2D().createUnion(head.getBounds2D());
    // Floor and ceil widen the bounds so they enclose the figure: 3.2..28.7 becomes {3, 29}.
    xbounds = new int[] { (int) Math.floor(bounds.getMinX()), (int) Math.ceil(bounds.getMaxX()) };
  }

  private void line(Path2D.Float path, int... jointIndices) {
    path.moveTo(joints[2 * jointIndices[0]], joints[2 * jointIndices[0] + 1]);
    for (int i = 1; i < jointIndices.length; i++) {
      path.lineTo(joints[2 * jointIndices[i]], joints[2 * jointIndices[i] + 1]);
    }
  }

  /** @return the pose a fraction t (0 to 1) of the way from a to b */
  public static AnimationFrame between(AnimationFrame a, AnimationFrame b, float t) {
    // The length is taken from a, so b must have at least as many joints.
    float[] joints = new float[a.joints.length];
    for (int i = 0; i < joints.length; i++) {
      // t = 0 gives a's joints and t = 1 gives b's; t is not clamped, so values outside 0..1
      // extrapolate.
      joints[i] = a.joints[i] + t * (b.joints[i] - a.joints[i]);
    }
    return new AnimationFrame(joints);
  }
}
