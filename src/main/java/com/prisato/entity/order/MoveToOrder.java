package com.prisato.entity.order;

import com.prisato.Config;
import com.prisato.entity.WorkerEntity;
import com.prisato.util.PathDebug;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Walk to a point using vanilla pathing, falling back to an assisted mover
 *  (which may break or place blocks) when vanilla gives up. */
public class MoveToOrder implements WorkerOrder {
    /** Hard cap on the whole order: 10 minutes. */
    private static final int MAX_TICKS = 20 * 600;
    /** Beyond this horizontal distance the move is split into shorter legs,
     *  each launched toward a point fanned around the direction of the
     *  target, longest legs first. */
    private static final double LONG_TRIP = 90.0;
    private static final double[] LEG_LENGTHS = { 32.0, 20.0, 10.0 };
    private static final double[] LEG_ANGLES_DEG = { 0.0, 30.0, -30.0, 60.0, -60.0 };
    /** Re-path chances after vanilla gives up when no fallback mover is
     *  allowed. */
    private static final int MAX_RETRIES = 4;
    /** Failed leg launches (not counting budget denials) tolerated before
     *  handing over to the assisted mover. */
    private static final int MAX_START_FAILURES = 8;
    /** Times vanilla may take the order back from the assisted mover. */
    private static final int MAX_HAND_BACKS = 3;

    private final Vec3 target;
    private final double arriveRadius;
    /** Goal of the current leg; the target itself unless the trip is long. */
    private Vec3 legGoal;
    private int ticks;
    private int retries;
    private int startFailures;
    private int stuckChecks;
    /** Best distance to the current leg goal; reset when a leg begins. */
    private double bestDist = Double.MAX_VALUE;
    /** Current launch was throttled by the shared budget, not refused as
     *  unreachable. */
    private boolean denied;
    private Vec3 lastSample;
    private int lastNode = -1;
    /** Launches that waited on the shared path budget; once past the limit,
     *  launches go ahead without it. */
    private int budgetWaits;
    /** A fresh leg launch is pending, retried on cadence. */
    private boolean pendingRestart;
    /** Vanilla gave up; the hand-rolled mover carries the order from here. */
    private AssistedMover assist;
    private boolean assisting;
    private int handBacks;
    /** Why this order failed, for the task fail message. */
    private String failReason;
    private boolean keepBlocks;
    /** Watchdog: the order fails when for this many ticks the worker has
     *  neither moved 1.5 blocks nor had the assisted mover record an action. */
    private static final int WATCHDOG = 20 * 30;
    private Vec3 watchFrom;
    private int watchActions;
    private int watchSince;
    private boolean fromPlayer;
    private WorkerEntity debugWho;

    /** Passed on to the assisted mover. */
    public MoveToOrder keepBlocks() {
        this.keepBlocks = true;
        return this;
    }

    public MoveToOrder fromPlayer() {
        this.fromPlayer = true;
        return this;
    }

    public boolean isFromPlayer() {
        return fromPlayer;
    }

    public MoveToOrder(Vec3 target, double arriveRadius) {
        this.target = target;
        this.arriveRadius = arriveRadius;
        this.legGoal = target;
    }

    @Override
    public void start(WorkerEntity w) {
        // A refused first launch is not a failure here; tick retries it on the pending-restart
        // cadence.
        pendingRestart = !startLeg(w, false);
    }

    @Override
    public Status tick(WorkerEntity w) {
        debugWho = w;
        // Runs before the arrival check, so an order that arrives on the tick after the cap still
        // fails.
        if (++ticks > MAX_TICKS) return failWith("took too long");

        Vec3 pos = w.position();
        // Arrival is horizontal within the radius plus at most 1.5 blocks of height, so standing
        // on a roof above the target does not count; a worker in mid-jump has not arrived.
        if ((w.onGround() || w.isInWater()) && horizontal(pos, target) <= arriveRadius && Math.abs(pos.y - target.y) <= 1.5) {
            return Status.DONE;
        }

        int acted = assist == null ? 0 : assist.actions();
        // Any 1.5-block move or any new assisted action restarts the watchdog window; the watchdog
        // also runs while assisting, before tickAssist.
        if (watchFrom == null || pos.distanceToSqr(watchFrom) > 1.5 * 1.5 || acted != watchActions) {
            watchFrom = pos;
            watchActions = acted;
            watchSince = ticks;
        } else if (ticks - watchSince > WATCHDOG) {
            return failWith("stuck: no progress for 30 seconds");
        }

        if (assisting) return tickAssist(w);

        if (pendingRestart) {
            // The path budget is full: wait for our turn, and do not burn the
            // give-up counter on a busy tick.
            if (ticks % 10 == 0 || (denied && ticks % 2 == 0)) {
                pendingRestart = !startLeg(w, false);
                // Denied launches never count toward the give-up limit, since they say nothing
                // about reachability.
                if (pendingRestart && !denied && ++startFailures > MAX_START_FAILURES) {
                    return enterAssist(w, "no path");
                }
            }
            return Status.RUNNING;
        }

        if (w.getNavigation().isDone()) {
            // Reaching within 3 blocks of an intermediate leg point counts as success and launches
            // the next leg; ending anywhere else hands over to the assisted mover.
            if (legGoal != target && horizontal(pos, legGoal) <= 3.0) {
                pendingRestart = !startLeg(w, false);
                return Status.RUNNING;
            }
            return enterAssist(w, "path ended short");
        }

        // Sampled once a second; three still samples in a row, about 3 seconds, hand over to the
        // assisted mover.
        if (ticks % 20 == 0) {
            Path path = w.getNavigation().getPath();
            int node = path == null ? -1 : path.getNextNodeIndex();
            boolean moving = lastSample == null
                    || pos.distanceToSqr(lastSample) > 0.35 * 0.35
                    // Stepping to a new waypoint is movement too. Only a jammed
                    // navigator pins both its position and its next node.
                    || node != lastNode;
            lastSample = pos;
            lastNode = node;
            if (moving) {
                stuckChecks = 0;
            } else if (++stuckChecks >= 3) {
                return enterAssist(w, "stuck");
            }
        }
        return Status.RUNNING;
    }

    @Override
    public void stop(WorkerEntity w) {
        w.getNavigation().stop();
        if (assist != null) assist.stop(w);
    }

    @Override
    public String failureReason() {
        return failReason;
    }

    @Override
    public String describe() {
        String base = String.format("move to %.0f, %.0f, %.0f", target.x, target.y, target.z);
        return failReason == null ? base : base + " [" + failReason + "]";
    }

    private boolean assistAllowed() {
        return Config.PATH_BREAKING.get() || Config.PATH_PLACING.get();
    }

    private Status enterAssist(WorkerEntity w, String why) {
        PathDebug.log(w, "vanilla gave up (" + why + "), fallback mover takes over toward "
                + BlockPos.containing(target).toShortString());
        // The assisted mover works on foot only.
        if (w.isPassenger()) return failWith("cannot get there while riding");
        if (!assistAllowed()) {
            // Nothing to fall back with; retry vanilla a limited number of times.
            if (++retries > MAX_RETRIES) return failWith(why);
            pendingRestart = !startLeg(w, false);
            return Status.RUNNING;
        }
        // The mover is made once and kept across hand-backs, so its action count and state carry
        // over.
        if (assist == null) {
            assist = new AssistedMover(target, arriveRadius);
            assist.keepBlocks(keepBlocks);
        }
        assisting = true;
        w.getNavigation().stop();
        return Status.RUNNING;
    }

    private Status tickAssist(WorkerEntity w) {
        // Vanilla takes the order back while the assisted mover is idle,
        // but only with a path that truly reaches the target.
        if (ticks % 40 == 0 && handBacks < MAX_HAND_BACKS
                && assist.isIdle(w) && startLeg(w, true)) {
            handBacks++;
            assisting = false;
            // Vanilla gets a fresh retry and stuck budget after each hand-back.
            retries = 0;
            stuckChecks = 0;
            return Status.RUNNING;
        }
        Status status = assist.tick(w);
        if (status == Status.FAILED) return failWith(assist.failReason());
        return status;
    }

    private Status failWith(String reason) {
        failReason = reason;
        if (debugWho != null) PathDebug.log(debugWho, "move FAILED: " + reason);
        return Status.FAILED;
    }

    /** Launches one leg. Returns false when vanilla could not begin it,
     *  either refused by the shared budget ({@code denied} is then set) or
     *  without a usable path. {@code requireReach} makes only a path that
     *  truly arrives count as success. */
    private boolean startLeg(WorkerEntity w, boolean requireReach) {
        denied = false;
        // The counter only grows while the budget refuses; after six waits every later launch
        // skips the budget, even if tryTake keeps refusing.
        if (!PathBudget.tryTake(w.level().getGameTime()) && ++budgetWaits <= 6) {
            denied = true;
            return false;
        }
        Vec3 pos = w.position();
        double dx = target.x - pos.x;
        double dz = target.z - pos.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Short trips path straight to the target block; an unloaded target chunk fails the launch
        // as no path.
        if (horiz <= LONG_TRIP) {
            BlockPos t = BlockPos.containing(target);
            if (!w.level().hasChunkAt(t)) return false;
            Path path = w.getNavigation().createPath(t, 0);
            PathDebug.log(w, "vanilla path to " + t.toShortString() + ": "
                    + (path == null ? "none"
                        : path.getNodeCount() + " nodes, "
                            + (path.canReach() ? "reaches" : "does NOT reach, ends at "
                                + path.getTarget().toShortString())));
            // Without requireReach a partial path is accepted; the worker walks its end and the
            // give-up checks take it from there.
            if (path == null || (requireReach && !path.canReach())) return false;
            if (w.getNavigation().moveTo(path, 1.0)) {
                beginLeg(target);
                return true;
            }
            return false;
        }
        // Long trip: try leg points fanned around the target direction in
        // loaded chunks. Underground workers aim at their own height, others
        // at the surface.
        boolean underground = w.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, w.getBlockX(), w.getBlockZ()) - w.getBlockY() > 4
                && !w.level().canSeeSky(w.blockPosition());
        // Angles are measured in the x/z plane, so cos goes to x and sin to z.
        double baseAngle = Math.atan2(dz, dx);
        // Length is the outer loop, so every angle at 32 is tried before any 20-block point.
        // Example: a target due east with a 32 leg at 30 degrees gives an offset of about 27.7
        // east and 16 sideways.
        for (double length : LEG_LENGTHS) {
            for (double deg : LEG_ANGLES_DEG) {
                double a = baseAngle + Math.toRadians(deg);
                double wx = pos.x + Math.cos(a) * length;
                double wz = pos.z + Math.sin(a) * length;
                BlockPos col = BlockPos.containing(wx, pos.y, wz);
                if (!w.level().hasChunkAt(col)) continue;
                int wy = underground ? w.getBlockY()
                        : w.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.getX(), col.getZ());
                if (w.getNavigation().moveTo(wx, wy, wz, 1.0)) {
                    beginLeg(new Vec3(wx, wy, wz));
                    return true;
                }
            }
        }
        return false;
    }

    private void beginLeg(Vec3 goal) {
        legGoal = goal;
        // Per-leg progress state is reset so the stuck checks judge the new leg from scratch.
        bestDist = Double.MAX_VALUE;
        stuckChecks = 0;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
