package com.prisato.combat;

/**
 * Pure motion for a soldier marching in formation (no Minecraft imports, so it is unit-testable).
 */
public final class Marching {
  private Marching() {}

  /** How far one soldier closes on its place per step. */
  public static final double STEP = 0.9;

  /** Lag beyond which a soldier waits instead of stepping. */
  public static final double MAX_LEAD = 4.0;

  /** Below this value the soldier holds its position. */
  public static final double IN_PLACE = 0.7;

  /** The gap within which the file counts as together. */
  public static final double TOGETHER = 2.0;

  /**
   * Where one soldier should be this tick: on the destination when already there, in place while
   * it must wait, otherwise one step closer.
   */
  public static double[] advance(double ax, double az, double lag, double destX, double destZ,
                                 double inPlace) {
    double dx = destX - ax, dz = destZ - az;
    double dist = Math.hypot(dx, dz);

    // A soldier within 1e-6 snaps exactly onto its destination.
    if (dist <= 1e-6) return new double[]{destX, destZ};

    // It waits when its inPlace value is under IN_PLACE or it lags more than MAX_LEAD behind.
    if (inPlace < IN_PLACE || lag > MAX_LEAD) return new double[]{ax, az};
    // Capping the step at the distance stops it overshooting: 0.5 away moves 0.5, not 0.9.
    double step = Math.min(STEP, dist);
    return new double[]{ax + dx / dist * step, az + dz / dist * step};
  }

  /** Turn the facing toward the wanted direction, at most {@code maxRadians} per call, and only
      once it is off by at least {@code deadDegrees}. */
  public static double[] turn(double fx, double fz, double wantX, double wantZ,
                              double rate, double deadDegrees, double maxRadians) {
    double wl = Math.hypot(wantX, wantZ);
    double fl = Math.hypot(fx, fz);
    // With no wanted direction the facing is kept, normalised; a zero facing defaults to +z.
    if (wl < 1e-9) return fl < 1e-9 ? new double[]{0, 1} : new double[]{fx / fl, fz / fl};
    if (fl < 1e-9) return new double[]{wantX / wl, wantZ / wl};

    double a = Math.atan2(fz, fx);
    // Wrapped into -π..π so the turn takes the shorter way round.
    double diff = Math.atan2(wantZ, wantX) - a;
    while (diff > Math.PI) diff -= 2 * Math.PI;
    while (diff < -Math.PI) diff += 2 * Math.PI;
    // Under the dead zone the facing is left alone, which stops small twitching.
    if (Math.abs(Math.toDegrees(diff)) < deadDegrees) {
      return new double[]{fx / fl, fz / fl};
    }
    // The turn is diff times rate, clamped to ±maxRadians per call.
    double turn = Math.max(-maxRadians, Math.min(maxRadians, diff * rate));
    double na = a + turn;
    return new double[]{Math.cos(na), Math.sin(na)};
  }
}
