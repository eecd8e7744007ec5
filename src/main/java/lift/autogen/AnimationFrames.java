package lift.autogen;

import lift.AnimationFrame;

/**
 * Poses of the stick figure inside its 32×60 icon, with the feet at y = 60. Angles below are in
 * radians from straight down, positive towards the right.
 */
public class AnimationFrames {
  /** One cycle of walking to the right. */
  public static final AnimationFrame[] WALKING_FRAMES = new AnimationFrame[8];
  /** Standing still. */
  public static final AnimationFrame WAITING_FRAME;
  /** Raising a fist: index 0 has the arm down, index 4 the fist above the head. */
  public static final AnimationFrame[] ANGRY_FRAMES = new AnimationFrame[5];

  static {
    for (int i = 0; i < WALKING_FRAMES.length; i++) {
      // 8 frames per cycle, so each step advances the phase by π/4.
      double phase = 2 * Math.PI * i / WALKING_FRAMES.length;
      double swing = Math.sin(phase);
      // A leg swinging forward bends its knee to lift the foot.
      WALKING_FRAMES[i] = figure(-0.4 * swing, 0.4 - 0.4 * swing, 0.4 * swing, 0.4 + 0.4 * swing,
          0.45 * swing, 0.6 * Math.max(0, Math.cos(phase)), -0.45 * swing, 0.6 * Math.max(0, -Math.cos(phase)));
    }
    WAITING_FRAME = figure(0.15, 0.1, -0.15, -0.1, 0.12, 0, -0.12, 0);
    // Each row is the upper arm and forearm angles of one frame. Row 0 equals WAITING_FRAME's arm,
    // so frame 0 is the waiting pose.
    double[][] fistArm = { { 0.15, 0.1 }, { 0.8, 1.4 }, { 1.9, 2.6 }, { 2.2, 2.8 }, { 2.5, 2.95 } };
    for (int i = 0; i < ANGRY_FRAMES.length; i++) {
      ANGRY_FRAMES[i] = figure(fistArm[i][0], fistArm[i][1], -0.15, -0.1, 0.12, 0, -0.12, 0);
    }
  }

  /**
   * Builds a figure from its upper arm and forearm angles, and its thigh angles with the knee
   * bends that swing each shin back, then sets it down so that the lower foot is at y = 60.
   */
  private static AnimationFrame figure(double upperArm1, double forearm1, double upperArm2, double forearm2,
      double thigh1, double bend1, double thigh2, double bend2) {
    // Legs are built down from a hip at (16, 0) and shifted by hipY later.
    float[] knee1 = limb(16, 0, thigh1, 12);
    float[] foot1 = limb(knee1[0], knee1[1], thigh1 - bend1, 11);
    float[] knee2 = limb(16, 0, thigh2, 12);
    float[] foot2 = limb(knee2[0], knee2[1], thigh2 - bend2, 11);
    // With straight legs the lower foot is at y 23, giving hipY 37, neck 17 and head centre 10.
    float hipY = 60 - Math.max(foot1[1], foot2[1]);
    float neckY = hipY - 20;
    float[] elbow1 = limb(16, neckY, upperArm1, 10);
    float[] hand1 = limb(elbow1[0], elbow1[1], forearm1, 8);
    float[] elbow2 = limb(16, neckY, upperArm2, 10);
    float[] hand2 = limb(elbow2[0], elbow2[1], forearm2, 8);
    // The arguments follow AnimationFrame's joint order.
    return new AnimationFrame(16, neckY - 7, 16, neckY, 16, hipY, elbow1[0], elbow1[1], hand1[0], hand1[1],
        elbow2[0], elbow2[1], hand2[0], hand2[1], knee1[0], knee1[1] + hipY, foot1[0], foot1[1] + hipY,
        knee2[0], knee2[1] + hipY, foot2[0], foot2[1] + hipY);
  }

  private static float[] limb(double x, double y, double angle, double length) {
    // Angle 0 points down (+y); positive angles move the end towards +x.
    return new float[] { (float) (x + length * Math.sin(angle)), (float) (y + length * Math.cos(angle)) };
  }
}
