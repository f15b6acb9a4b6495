package com.prisato.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntToDoubleFunction;

/**
 * Pure geometry for posting a patrol about a work order (no Minecraft imports, so it is
 * unit-testable).
 */
public final class Perimeter {
  private Perimeter() {}

  /** A post, and which way it faces out from the centre. */
  public record Post(double x, double z, double faceX, double faceZ) {}

  /** Distance between posts along a ring. */
  public static final double SPACING = 2.0;
  /** One block in from every wall. */
  public static final double INSET = 1.0;
  /** Distance between successive rings. */
  public static final double RING_STEP = 2.2;


  /**
   * {@code count} posts on rings inset from the area's walls, every post facing out from the
   * centre.
   */
  public static List<Post> posts(double minX, double minZ, double maxX, double maxZ, int count) {
    double x0 = Math.min(minX, maxX), x1 = Math.max(minX, maxX);
    double z0 = Math.min(minZ, maxZ), z1 = Math.max(minZ, maxZ);
    double cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
    List<Post> out = new ArrayList<>(Math.max(0, count));
    if (count <= 0) return out;
    if (count == 1) {
      out.add(new Post(cx, cz, 0, 1));
      return out;
    }
    // Fill ring by ring, each ring holding as many posts as fit at SPACING along its walls.
    int placed = 0, ring = 0;
    while (placed < count) {
      // Ring 0 sits INSET in from the walls; each later ring is RING_STEP further in, so 1.0, 3.2,
      // 5.4.
      double step = INSET + RING_STEP * ring;
      double rx0 = x0 + step, rx1 = x1 - step, rz0 = z0 + step, rz1 = z1 - step;
      // The next ring would invert, so the rest of the posts go in the middle.
      if (rx1 < rx0 || rz1 < rz0) {
        // Too small for another ring: spread the rest in a spiral about the centre, each facing
        // out from it.
        double reach = Math.max(0, Math.min(x1 - x0, z1 - z0) / 2 - 0.2);
        // Spacing is capped at 1 and shrinks so the spiral of the remaining posts fits in reach.
        double spacing = Math.min(1.0, reach / Math.sqrt(count - placed));
        for (int i = 0; i < count - placed; i++) {
          // Close to the golden angle in radians, so spiral points do not line up in rows.
          double a = i * 2.399963;
          double r = spacing * Math.sqrt(i + 1);
          double px = cx + Math.cos(a) * r, pz = cz + Math.sin(a) * r;
          // Keep the post inside the area.
          px = Math.max(x0, Math.min(x1, px));
          pz = Math.max(z0, Math.min(z1, pz));
          out.add(new Post(px, pz, Math.cos(a), Math.sin(a)));
        }
        break;
      }
      // Walk the ring as one unbroken path and cut it into equal steps.
      double w = rx1 - rx0, d = rz1 - rz0;
      double path = 2 * (w + d);
      // A 10 by 6 ring has a path of 32, which holds 16 posts; at least one post always fits.
      int capacity = Math.max(1, (int) Math.floor(path / SPACING));
      int here = Math.min(count - placed, capacity);

      for (int i = 0; i < here; i++) {
        // Cell centres: each post owns an equal stretch of the ring.
        double p = (i + 0.5) * path / here;
        double px, pz;
        // The path runs along z0, up x1, back along z1 and down x0.
        if (p < w) { px = rx0 + p; pz = rz0; }
        else if ((p -= w) < d) { px = rx1; pz = rz0 + p; }
        else if ((p -= d) < w) { px = rx1 - p; pz = rz1; }
        else { px = rx0; pz = rz1 - (p - w); }
        double dx = px - cx, dz = pz - cz, len = Math.hypot(dx, dz);
        // A post on the centre faces straight along +z.
        out.add(new Post(px, pz,
            len < EPS ? 0 : dx / len, len < EPS ? 1 : dz / len));
      }
      placed += here;
      ring++;
    }
    return out;
  }
  private static final double EPS = 1e-9;

  /** Marks {@code round(n * archerShare)} ranks, spread evenly, as archers. */
  public static boolean[] archers(int n, double archerShare) {
    boolean[] marked = new boolean[Math.max(0, n)];
    // The share is clamped to 0..1; with n=5 and share 0.4, k=2 marks ranks 1 and 3.
    int k = (int) Math.round(n * Math.max(0, Math.min(1, archerShare)));
    for (int i = 0; i < k; i++) {
      // The min guards index n against rounding.
      marked[Math.min(n - 1, (int) Math.floor((i + 0.5) * n / k))] = true;
    }
    return marked;
  }

  /**
   * Match workers to posts so nobody crosses paths on the way: both are ordered by bearing about
   * the pivot, and the rotation with the least total walking is kept. Workers left without a post
   * get -1.
   */
  public static int[] assign(double[][] workers, List<Post> posts, double pivotX, double pivotZ) {
    int n = workers.length;
    int[] out = new int[n];
    if (n == 0 || posts.isEmpty()) {
      Arrays.fill(out, -1);
      return out;
    }
    // With more workers than posts, m workers get a post and the rest stay -1.
    int m = Math.min(n, posts.size());
    Integer[] wOrder = order(n, i -> Math.atan2(workers[i][1] - pivotZ, workers[i][0] - pivotX));
    Integer[] pOrder = order(posts.size(),
        i -> Math.atan2(posts.get(i).z() - pivotZ, posts.get(i).x() - pivotX));
    double best = Double.MAX_VALUE;
    int bestShift = 0;
    // Every rotation is tried; because both lists are sorted by bearing, no two paths cross.
    for (int shift = 0; shift < posts.size(); shift++) {
      double cost = 0;
      for (int i = 0; i < m; i++) {
        Post p = posts.get(pOrder[(i + shift) % posts.size()]);
        double[] w = workers[wOrder[i]];
        cost += Math.hypot(w[0] - p.x(), w[1] - p.z());
      }
      // Strict less keeps the first rotation found on a tie.
      if (cost < best) {
        best = cost;
        bestShift = shift;
      }
    }
    // Everyone starts without a post; only the first m in bearing order get one.
    Arrays.fill(out, -1);
    for (int i = 0; i < m; i++) {
      out[wOrder[i]] = pOrder[(i + bestShift) % posts.size()];
    }
    return out;
  }

  private static Integer[] order(int n, IntToDoubleFunction angle) {
    Integer[] idx = new Integer[n];
    for (int i = 0; i < n; i++) idx[i] = i;
    Arrays.sort(idx, Comparator.comparingDouble(angle::applyAsDouble));
    return idx;
  }

  /** A straight segment between two points. */
  public record Arc(double ax, double az, double bx, double bz) {
    public double length() { return Math.hypot(bx - ax, bz - az); }
  }

  /**
   * The stretch of the inset ring that rank {@code index} of {@code count} patrols: its start,
   * any corners on the way, and its end. A degenerate ring gives just its centre.
   */
  public static List<double[]> arcPath(double minX, double minZ, double maxX, double maxZ,
                                       int index, int count) {
    double x0 = Math.min(minX, maxX), x1 = Math.max(minX, maxX);
    double z0 = Math.min(minZ, maxZ), z1 = Math.max(minZ, maxZ);
    // The ring the posts stand on.
    double rx0 = x0 + INSET, rx1 = x1 - INSET, rz0 = z0 + INSET, rz1 = z1 - INSET;
    // A ring narrower than twice INSET collapses onto the centre line.
    if (rx1 < rx0) rx0 = rx1 = (x0 + x1) / 2;
    if (rz1 < rz0) rz0 = rz1 = (z0 + z1) / 2;
    double w = rx1 - rx0, d = rz1 - rz0;
    double perimeter = 2 * (w + d);

    List<double[]> path = new ArrayList<>();
    if (perimeter < EPS || count <= 0) {
      path.add(new double[]{(rx0 + rx1) / 2, (rz0 + rz1) / 2});
      return path;
    }
    // Each rank patrols an equal share; with perimeter 20 and 4 ranks, rank 1 walks from 5 to 10.
    double span = perimeter / count, from = index * span, to = (index + 1) * span;
    path.add(arcPoint(rx0, rz0, w, d, from));
    for (double c : new double[]{w, w + d, 2 * w + d}) {
      // Corners strictly inside the span are added so the path follows the walls.
      if (c > from + EPS && c < to - EPS) path.add(arcPoint(rx0, rz0, w, d, c));
    }
    // Capped just under the perimeter so the last rank ends at the start corner, not past it.
    path.add(arcPoint(rx0, rz0, w, d, Math.min(to, perimeter - EPS)));
    return path;
  }

  private static double[] arcPoint(double rx0, double rz0, double w, double d, double c) {
    if (c < w) return new double[]{rx0 + c, rz0};
    c -= w;
    if (c < d) return new double[]{rx0 + w, rz0 + c};
    c -= d;
    if (c < w) return new double[]{rx0 + w - c, rz0 + d};
    c -= w;
    return new double[]{rx0, rz0 + d - c};
  }

  /** How many posts the outer ring of these bounds holds, by the same spacing rule {@link #posts} keeps, asked without laying them out. */
  public static int capacity(double minX, double minZ, double maxX, double maxZ) {
    double cellW = Math.max(0, Math.abs(maxX - minX) - 2 * INSET);
    double cellD = Math.max(0, Math.abs(maxZ - minZ) - 2 * INSET);
    // At least 4 blocks of ring, so small bounds still report 2 posts.
    double ring = Math.max(4, 2 * (cellW + cellD));
    return Math.max(1, (int) Math.floor(ring / SPACING));
  }
}
