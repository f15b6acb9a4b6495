package com.prisato.entity.order;

import com.prisato.entity.WorkerEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

/**
 * Sail the boat the worker sits in to a point: turn the boat toward it and paddle forward.
 * Only the first seat steers; a worker in another seat has nothing to do and is done at once.
 */
public class DriveBoatOrder implements WorkerOrder {
    /** Hard cap on the whole order: 10 minutes. */
    private static final int MAX_TICKS = 20 * 600;
    /** The order fails when the boat has not come a block closer for this many ticks. */
    private static final int WATCHDOG = 20 * 15;
    /** Degrees the boat may turn in one tick. */
    private static final float TURN = 8f;
    /** Further off course than this, the boat only turns and does not paddle. */
    private static final float FORWARD_CONE = 60f;

    private final Vec3 goal;
    private final double arriveRadius;
    private int ticks;
    /** Best horizontal distance to the goal so far, and the tick it was reached. */
    private double bestDist = Double.MAX_VALUE;
    private int bestAt;
    /** Why this order failed, for the task fail message. */
    private String failReason;

    public DriveBoatOrder(Vec3 goal, double arriveRadius) {
        this.goal = goal;
        this.arriveRadius = arriveRadius;
    }

    @Override
    public void start(WorkerEntity w) {
        // Nothing to launch: the boat is steered tick by tick.
    }

    @Override
    public Status tick(WorkerEntity w) {
        // Checked first, so leaving the boat partway fails the order instead of finishing it.
        if (!(w.getVehicle() instanceof Boat boat)) return failWith("not in a boat");
        // Not steering counts as success: a worker in another seat has nothing to do.
        if (boat.getControllingPassenger() != w) return Status.DONE;
        // Counted before the arrival check, so the arriving tick also counts toward MAX_TICKS.
        if (++ticks > MAX_TICKS) return failWith("took too long");

        double dx = goal.x - boat.getX();
        double dz = goal.z - boat.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Only horizontal distance counts; the goal's height is ignored.
        if (dist <= arriveRadius) return Status.DONE;

        // Only a gain of a whole block restarts the watchdog, so drifting in place does not.
        if (dist < bestDist - 1.0) {
            // The first tick always sets the best, since bestDist starts at Double.MAX_VALUE.
            bestDist = dist;
            bestAt = ticks;
        } else if (ticks - bestAt > WATCHDOG) {
            return failWith("stuck: no progress for 15 seconds");
        }

        // Same yaw convention as BowFire.face: atan2(z, x) in degrees, minus 90.
        float want = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
        // The turn left to make, folded into -180..180.
        float off = ((want - boat.getYRot()) % 360f + 540f) % 360f - 180f;
        // Java's % keeps the dividend's sign, so 540 is added before the second %. Example: want
        // 170 with yaw -170 gives off -20, the short way round, then at most TURN degrees this
        // tick.
        boat.setYRot(boat.getYRot() + Mth.clamp(off, -TURN, TURN));
        // Paddles only within FORWARD_CONE of the heading, so a boat facing away turns on the spot
        // first.
        boat.setInput(false, false, Math.abs(off) <= FORWARD_CONE, false);
        return Status.RUNNING;
    }

    /** Runs after DONE and FAILED too, so the boat never keeps paddling on its own. */
    @Override
    public void stop(WorkerEntity w) {
        // Only a boat this worker steers is let go of.
        if (w.getVehicle() instanceof Boat boat && boat.getControllingPassenger() == w) {
            boat.setInput(false, false, false, false);
        }
    }

    @Override
    public String failureReason() {
        return failReason;
    }

    @Override
    public String describe() {
        String base = String.format("sail to %.0f, %.0f, %.0f", goal.x, goal.y, goal.z);
        return failReason == null ? base : base + " [" + failReason + "]";
    }

    private Status failWith(String reason) {
        failReason = reason;
        return Status.FAILED;
    }
}
