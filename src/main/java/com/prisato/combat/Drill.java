package com.prisato.combat;

import java.util.ArrayList;
import java.util.List;

/**
 * How a formation moves, one step at a time: the anchor advances toward the
 * destination, the facing turns gradually toward where it should point, and
 * soldiers keep their earlier slots where possible (see {@link
 * Formation#keepOrAssign}).
 */
public final class Drill {

    /** Turn rate while not engaged. */
    private static final double TURN_RATE = 0.22;
    /** Dead zone of the turn while not engaged, in degrees. */
    private static final double TURN_DEAD_DEGREES = 8.0;
    /** When the engaged state changes and the facing has turned more than this,
     *  slots are reassigned from scratch. */
    private static final double REASSIGN_DEGREES = 70.0;
    /** Turn rate while engaged. */
    private static final double FIGHT_TURN_RATE = 0.35;
    /**
     * Dead zone of the turn while engaged, in degrees.
     */
    private static final double FIGHT_DEAD_DEGREES = 12.0;

    private final Formation.Type type;
    private final double spacing;
    private final int width;
    private double pointedX, pointedZ;

    private boolean started;
    private double ax, az;
    private double fx, fz;
    private double travelX, travelZ;
    private boolean engaged;
    private int[] assignment;
    private double assignedFx, assignedFz;
    private boolean assignedEngaged;
    private double[][] lastSlots;
    /** Whether a sighted enemy stops the march or is merely faced while the
     *  march goes on. */
    private boolean haltOnEnemy = true;
    private boolean keepFacing;

    public Drill(Formation.Type type, double spacing, int width, double pointedX, double pointedZ) {
        this.type = type;
        this.spacing = spacing;
        this.width = width;
        this.pointedX = pointedX;
        this.pointedZ = pointedZ;
    }

    /** One frame of drill. slots[i] is where soldier i should stand this frame. */
    public record Result(double[][] slots, boolean arrived, double anchorX, double anchorZ,
                         double facingX, double facingZ) {
    }

    /** {@code haltOnEnemy}: a sighted enemy stops the march. {@code keepFacing}:
     *  keep the current facing while marching instead of turning to the travel
     *  direction. */
    public void configure(boolean haltOnEnemy, boolean keepFacing) {
        this.haltOnEnemy = haltOnEnemy;
        this.keepFacing = keepFacing;
    }

    /** Restore the anchor and facing, clearing slot assignments. */
    public void reset(double anchorX, double anchorZ, double facingX, double facingZ) {
        this.started = true;
        this.ax = anchorX;
        this.az = anchorZ;
        double l = Math.hypot(facingX, facingZ);
        this.fx = l < 1e-9 ? 0 : facingX / l;
        // A zero facing falls back to +Z, which is (0, 1).
        this.fz = l < 1e-9 ? 1 : facingZ / l;
        this.travelX = fx;
        this.travelZ = fz;
        this.engaged = false;
        this.assignment = null;
        this.lastSlots = null;
    }

    public double facingX() { return fx; }
    public boolean started() { return started; }
    public double facingZ() { return fz; }

    public double pointedX() { return pointedX; }
    public double pointedZ() { return pointedZ; }

    /** Set a direction to face once arrived; kept until changed. */
    public void point(double x, double z) { pointedX = x; pointedZ = z; }

    public double anchorX() { return ax; }
    public double anchorZ() { return az; }

    /**
     * Advance the drill one tick.
     *
     * @param positions  current soldier positions
     * @param roles      matching formation roles
     * @param destX,destZ the march goal
     * @param enemyX,enemyZ the enemy to face; NaN = none sighted
     */
    public Result step(double[][] positions, Formation.Role[] roles,
                       double destX, double destZ, double enemyX, double enemyZ) {
        int n = positions.length;
        double cx = 0, cz = 0;
        for (double[] p : positions) {
            cx += p[0];
            cz += p[1];
        }
        // With no soldiers the centre stays at 0 instead of dividing by zero.
        cx /= Math.max(1, n);
        cz /= Math.max(1, n);
        boolean enemies = !Double.isNaN(enemyX);

        if (!started) {
            started = true;
            ax = cx;
            az = cz;
            travelX = destX - cx;
            travelZ = destZ - cz;
            // A destination on the centre gives no direction, so travel defaults to +Z.
            if (Math.hypot(travelX, travelZ) < 1e-6) {
                travelX = 0;
                travelZ = 1;
            }
            double[] f = enemies ? new double[]{enemyX - cx, enemyZ - cz} : new double[]{travelX, travelZ};
            fx = f[0] / Math.max(1e-9, Math.hypot(f[0], f[1]));
            fz = f[1] / Math.max(1e-9, Math.hypot(f[0], f[1]));
        }

        // Halted for an enemy, the anchor stays put and faces it; otherwise it
        // advances toward the destination.
        boolean arrived = false;
        double wantX, wantZ;
        // When halted, the anchor does not move and arrived stays false, so an enemy in sight
        // keeps the squad from ever arriving.
        if (enemies && haltOnEnemy) {
            engaged = true;
            wantX = enemyX - ax;
            wantZ = enemyZ - az;
        } else {
            engaged = enemies;
            // The pace depends on how far the soldiers lag behind their slots.
            double[] next = Marching.advance(ax, az, lag(positions), destX, destZ, fractionInPlace(positions));
            ax = next[0];
            az = next[1];
            double toX = destX - ax, toZ = destZ - az;
            // Arrival needs an exact match, so Marching.advance is relied on to land on the
            // destination.
            arrived = Math.hypot(toX, toZ) <= 1e-6;
            boolean pointed = Math.hypot(pointedX, pointedZ) > 1e-9;
            if (!arrived) {
                travelX = toX;
                travelZ = toZ;
                // Either keep the current facing or face the way of travel.
                if (keepFacing) {
                    wantX = fx;
                    wantZ = fz;
                } else {
                    wantX = travelX;
                    wantZ = travelZ;
                }
            } else if (pointed) {
                // Once arrived, a set pointing direction comes first.
                wantX = pointedX;
                wantZ = pointedZ;
            } else if (enemies) {
                wantX = enemyX - ax;
                wantZ = enemyZ - az;
            } else if (keepFacing) {
                wantX = fx;
                wantZ = fz;
            } else {
                wantX = travelX;
                wantZ = travelZ;
            }
        }
        // Larger formations turn more slowly; engaged ones turn faster.
        double size = Math.max(2.0, radius());
        double[] turned;
        if (engaged) {
            turned = Marching.turn(fx, fz, wantX, wantZ, FIGHT_TURN_RATE, FIGHT_DEAD_DEGREES,
                    Math.min(FIGHT_TURN_RATE, 1.6 / size));
        } else {
            turned = Marching.turn(fx, fz, wantX, wantZ, TURN_RATE, TURN_DEAD_DEGREES,
                    Math.min(0.15, 0.8 / size));
        }
        fx = turned[0];
        fz = turned[1];

        // Ideal slots for the current shape, centred on the anchor.
        int melee = 0;
        for (Formation.Role r : roles) {
            if (r == Formation.Role.MELEE) {
                melee++;
            }
        }
        List<Formation.Slot> front = Formation.layout(type, melee, n - melee, ax, az, fx, fz, spacing, width);
        double mx = 0, mz = 0;
        for (Formation.Slot sl : front) {
            mx += sl.x();
            mz += sl.z();
        }
        // The layout is shifted so the average of its slots sits exactly on the anchor, whatever
        // point the shape is built around.
        double shiftX = front.isEmpty() ? 0 : ax - mx / front.size();
        double shiftZ = front.isEmpty() ? 0 : az - mz / front.size();
        List<Formation.Slot> slots = new ArrayList<>(front.size());
        for (Formation.Slot sl : front) {
            slots.add(new Formation.Slot(sl.x() + shiftX, sl.z() + shiftZ, sl.role()));
        }

        // Keep the earlier slot assignment unless the engaged state changed along
        // with a large turn, or the group size changed.
        boolean flipped = (assignedEngaged != engaged) && angleBetween(fx, fz, assignedFx, assignedFz) > REASSIGN_DEGREES;
        boolean reassign = assignment == null || assignment.length != n || flipped;
        int[] given = reassign
                ? Formation.assign(positions, roles, slots, fx, fz)
                : Formation.keepOrAssign(assignment, positions, roles, slots, fx, fz);
        // keepOrAssign returns the same array when it keeps the assignment; only a new array
        // updates the reference facing.
        if (reassign || given != assignment) {
            assignment = given;
            assignedFx = fx;
            assignedFz = fz;
            assignedEngaged = engaged;
        }

        double[][] out = new double[n][];
        for (int i = 0; i < n; i++) {
            Formation.Slot s = given[i] < 0 ? null : slots.get(given[i]);
            // A soldier with no slot (-1) is sent to the group's centre.
            out[i] = s == null ? new double[]{cx, cz} : new double[]{s.x(), s.z()};
        }
        lastSlots = out;
        return new Result(out, arrived, ax, az, fx, fz);
    }

    /** Distance between the soldiers' centre and the centre of last tick's
     *  slots; 0 when unknown. */
    private double lag(double[][] positions) {
        if (lastSlots == null || lastSlots.length != positions.length || positions.length == 0) return 0;
        double px = 0, pz = 0, sx = 0, sz = 0;
        for (int i = 0; i < positions.length; i++) {
            px += positions[i][0];
            pz += positions[i][1];
            sx += lastSlots[i][0];
            sz += lastSlots[i][1];
        }
        // Both sums are differences of centroids, so soldiers that are out of place but balanced
        // can give a lag near 0.
        return Math.hypot(px - sx, pz - sz) / positions.length;
    }

    /** Largest distance of last tick's slots from the anchor. */
    private double radius() {
        double r = 0;
        if (lastSlots != null) {
            for (double[] s : lastSlots) {
                r = Math.max(r, Math.hypot(s[0] - ax, s[1] - az));
            }
        }
        return r;
    }

    /** Fraction of soldiers within 2 blocks of last tick's slots; 1 when unknown. */
    private double fractionInPlace(double[][] positions) {
        if (lastSlots == null || lastSlots.length != positions.length || positions.length == 0) {
            return 1.0;
        }
        int near = 0;
        for (int i = 0; i < positions.length; i++) {
            if (Math.hypot(positions[i][0] - lastSlots[i][0], positions[i][1] - lastSlots[i][1]) <= 2.0) {
                near++;
            }
        }
        return (double) near / positions.length;
    }

    private static double angleBetween(double ax, double az, double bx, double bz) {
        // The difference is wrapped into -180 to 180 degrees, so 350 against 10 gives 20, not 340.
        double d = Math.atan2(az, ax) - Math.atan2(bz, bx);
        while (d > Math.PI) d -= 2 * Math.PI;
        while (d < -Math.PI) d += 2 * Math.PI;
        return Math.abs(Math.toDegrees(d));
    }
}
