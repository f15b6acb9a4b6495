package com.prisato.combat;

/**
 * Pure arrival for going after a thing (no Minecraft imports, so it is unit-testable).
 *
 * <p>A mover stops once within {@link #ARRIVE}; a standing one starts again only beyond
 * {@link #LEAVE}, so it does not jitter at the edge.
 */
public final class Steer {
  private Steer() {}

  public static final double ARRIVE = 0.45;
  public static final double LEAVE = 1.0;

  /** Whether to keep or start moving at this distance. */
  public static boolean moving(boolean meMoving, double dist) {
    // A mover stops inside 0.45; once stopped it starts again only past 1.0.
    return dist > (meMoving ? ARRIVE : LEAVE);
  }

  /** Speed growing with distance, kept between 0.55 and 1.5. */
  public static double speed(double dist) {
    // Speed reaches its 1.5 cap at about 4.3 blocks.
    return Math.max(0.55, Math.min(1.5, 0.55 + 0.22 * dist));
  }
}
