package com.prisato.entity.order;

import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.WorkerOrder.Status;

import net.minecraft.world.phys.Vec3;

/**
 * Closing the distance to a target in combat: the worker's own pathing first, falling back
 * to a {@link MoveToOrder} walk when that finds no path or stops making progress.
 */
public final class CombatChase {
    /** The target may drift this far before the walk is re-aimed (and re-pathed). */
    private static final double DRIFT = 6.0;

    /** Ticks without progress before falling back to the walk. */
    private static final int PATIENCE = 30;
    /** After this many ticks of walk assist, a nearby goal that is being gained on goes back to own pathing. */
    private static final int ASSIST_MIN = 40;

    private MoveToOrder walk;
    private Vec3 walkGoal;
    private int assistedFor;
    private int ticks;    // calls to tick
    /**
     * Reset on progress, on retarget and on the switch into the walk, so each phase gets a fresh
     * patience window.
     */
    private int lastCloser;   // ticks value at the last measurable progress toward the goal
    private double best = Double.MAX_VALUE;
    private Vec3 lastPos;
    private String failReason;

    /** Safe to call repeatedly; drops any internal walk. */
    public void stop(WorkerEntity worker) {
        if (walk != null) {
            walk.stop(worker);
            walk = null;
            walkGoal = null;
        }
        assistedFor = 0;
    }

    public String failReason() {
        return failReason;
    }

    /** Whether the chase is currently moving via the walk fallback. */
    public boolean assisting() {
        return walk != null;
    }

    /** New goal (a different target): clear "closest yet" memory and the stall clock. */
    public void retarget() {
        best = Double.MAX_VALUE;
        lastCloser = ticks;
    }

    /**
     * Drive one tick of chasing {@code goal} (re-resolve it per tick for moving targets).
     * DONE once within {@code arrive}; FAILED with {@link #failReason} when the walk
     * fallback fails.
     */
    public Status tick(WorkerEntity worker, Vec3 goal, double speed, double arrive) {
        ticks++;
        double distance = worker.position().distanceTo(goal);
        if (distance <= arrive) {
            stop(worker);
            return Status.DONE;
        }
        // Counts as progress only when the worker is half a block closer than its best so far, so
        // jitter does not reset the stall clock.
        if (distance < best - 0.5) {
            best = distance;
            lastCloser = ticks;
        }
        // Progress also means the body is moving at all, so a long detour around a wall
        // is not mistaken for a stall.
        if (ticks % 10 == 0) {
            // 0.36 is 0.6 squared: moving more than 0.6 blocks in 10 ticks counts as progress, but
            // only under own pathing.
            if (lastPos != null && worker.position().distanceToSqr(lastPos) > 0.36 && walk == null)
                lastCloser = ticks;
            lastPos = worker.position();
        }

        // Walking the fallback: re-aim the walk only if the goal drifted more than DRIFT,
        // so a twitching target doesn't restart it every tick.
        if (walk != null) {
            assistedFor++;
            if (walkGoal == null || walkGoal.distanceTo(goal) > DRIFT) {
                walk.stop(worker);
                // Arrival radius is at least 1 block, even if the caller asks for less.
                walk = new MoveToOrder(goal, Math.max(1.0, arrive));
                walk.start(worker);
                walkGoal = goal;
            }
            Status st = walk.tick(worker);
            if (st == Status.FAILED) {
                failReason = walk.failureReason();
                stop(worker);
                return Status.FAILED;
            }
            if (st == Status.DONE) {
                // The walk reached its goal but the chase isn't there yet: re-assess next tick.
                stop(worker);
                return Status.RUNNING;
            }
            // Once the walk has run a while and is gaining on a nearby goal, hand back to
            // own pathing.
            if (assistedFor > ASSIST_MIN && ticks - lastCloser < 10 && distance < 12.0) {
                stop(worker);
                // Restarts the stall clock so own pathing is not judged on distance gained during
                // the walk.
                retarget();
            }
            return Status.RUNNING;
        }

        // Own pathing toward the goal, re-issued every 10 ticks; fall back to the walk when
        // no path is found or progress has stalled.
        boolean pathing = true;
        // Re-paths on ticks 1, 11, 21… or when the path runs out. In between, pathing stays true,
        // so a fallback then comes only from a stall.
        if (ticks % 10 == 1 || worker.getNavigation().isDone())
            pathing = worker.getNavigation().moveTo(goal.x, goal.y, goal.z, speed);
        if (!pathing || ticks - lastCloser > PATIENCE) {
            walk = new MoveToOrder(goal, Math.max(1.0, arrive));
            walk.start(worker);
            walkGoal = goal;
            assistedFor = 0;
            lastCloser = ticks;
        }
        return Status.RUNNING;
    }
}
