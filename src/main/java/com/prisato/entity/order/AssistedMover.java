package com.prisato.entity.order;

import com.prisato.Config;
import com.prisato.entity.Doorways;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.WorkerTools;
import com.prisato.task.Standing;
import com.prisato.util.PathDebug;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a worker to a point one block step at a time, breaking blocks, placing scaffolds
 * and building upward where needed.
 */
public class AssistedMover {

    /** Give up after this many block changes for one order. */
    private static final int MAX_ACTIONS = 400;
    /** Ticks allowed for a single one-block step before we choose a different one. */
    private static final int STEP_TIMEOUT = 50;
    /** Consecutive setbacks tolerated before the order fails. */
    private static final int MAX_SOFT_FAILURES = 24;
    /** Blocks that need more break ticks than this are treated as too hard to break. */
    private static final int MAX_BREAK_TICKS = 400;

    private enum Mode {
        PLAN,
        BREAK,
        MOVE,
        PILLAR
    }

    private static final Direction[] SIDES =
            {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private final Vec3 target;
    private final BlockPos goal;
    private final double arriveRadius;

    private Mode mode = Mode.PLAN;

    /** Whether the current plan pass may clear blocks; set by planPass. */
    private boolean allowBreak;

    // The step being worked on. Plans break a handful of things, then optionally place a
    // block to step across a gap, then step onto the cell.
    private final Deque<BlockPos> toBreak = new ArrayDeque<>();
    private BlockPos placeAt;
    private BlockPos stepCell;
    private boolean pillarNext;

    // Breaking state.
    private BlockPos breakPos;
    private int breakProgress;
    private int breakNeeded;
    private int lastCrack = -1;

    // Guards.
    private int actions;
    private int stepTicks;
    private int softFailures;
    private int cooldown;
    // Closest approach to the goal so far; only progress resets the failure budget.
    private double bestGoalDist = java.lang.Double.MAX_VALUE;

    // Pillar state.
    private BlockPos pillarBase;
    private boolean pillarStarted;
    private boolean jumped;
    private boolean airborne;
    private boolean placed;
    private int jumpWait;
    private int pillarFailures;

    private String failReason = "blocked";
    /** When true, routes and plans are made without breaking blocks. */
    private boolean keepBlocks;
    /** Steps from RoutePlanner still to be followed. */
    private Deque<RoutePlanner.Step> route;
    private int routeWaits;

    public void keepBlocks(boolean keep) {
        this.keepBlocks = keep;
    }

    public AssistedMover(Vec3 target, double arriveRadius) {
        this.target = target;
        this.goal = BlockPos.containing(target);
        this.arriveRadius = arriveRadius;
    }

    public String failReason() {
        return failReason;
    }

    public int actions() {
        return actions;
    }

    /** True when the worker has settled and is doing nothing. */
    public boolean isIdle(WorkerEntity w) {
        return mode == Mode.PLAN && w.onGround();
    }

    /** Abandons whatever is in progress, mid-block included: a stopped worker does not work on. */
    public void stop(WorkerEntity w) {
        clearCracks(w);
        route = null;
        toBreak.clear();
        breakPos = null;
        mode = Mode.PLAN;
        pillarStarted = false;
    }

    public WorkerOrder.Status tick(WorkerEntity w) {
        if (arrived(w)) {
            stop(w);
            return WorkerOrder.Status.DONE;
        }
        if (actions > MAX_ACTIONS) {
            return fail(w, "too much digging/building for one order");
        }
        double d = w.position().distanceTo(target);
        // Only progress of more than 0.9 blocks past the best so far counts, so jitter on the spot
        // never resets the setback budget.
        if (d < bestGoalDist - 0.9) {
            bestGoalDist = d;
            softFailures = 0;
        }
        // Cooldown is set by soft() after a setback and pauses the whole machine, including its
        // arrival and action checks' effects.
        if (cooldown > 0) {
            cooldown--;
            return WorkerOrder.Status.RUNNING;
        }
        return switch (mode) {
            case PLAN -> doPlan(w);
            case BREAK -> doBreak(w);
            case MOVE -> doMove(w);
            case PILLAR -> doPillar(w);
        };
    }

    // --- planning ----------------------------------------------------------

    /** Picks the next step: from the computed route if it fits, otherwise from the greedy planner. */
    private WorkerOrder.Status doPlan(WorkerEntity w) {
        // Planning from mid-air would read the wrong cell; in water the worker may never touch
        // ground, so it is let through.
        if (!w.onGround() && !w.isInWater()) {
            return WorkerOrder.Status.RUNNING; // settle first
        }
        w.getNavigation().stop();
        if (route == null || route.isEmpty()) {
            // Without search budget the worker waits, but after 20 waiting ticks it searches
            // anyway so a busy tick budget cannot stall it forever.
            if (!RoutePlanner.budget(w.level().getGameTime()) && ++routeWaits <= 20) {
                return WorkerOrder.Status.RUNNING; // wait up to 20 ticks for search budget, then search anyway
            }
            routeWaits = 0;
            route = RoutePlanner.plan(w, target, arriveRadius, !keepBlocks);
            PathDebug.log(w, "route search: " + RoutePlanner.lastReport + " -> " + describe(route));
        }
        var step = route.peekFirst();
        // The plan describes where we were when it was made; verify our actual cell.
        if (step != null && !near(step.from(), w.blockPosition())) {
            route = RoutePlanner.plan(w, target, arriveRadius, !keepBlocks);
            step = route.peekFirst();
        }
        if (step != null && near(step.from(), w.blockPosition())) {
            route.pollFirst();
            follow(step);
        } else {
            PathDebug.log(w, "no usable route (" + (step == null ? "empty" : "starts at " + step.from().toShortString())
                    + "): falling back to the greedy planner");
            if (!plan(w, w.blockPosition())) {
                route = null;
                return soft(w, failReason, false);
            }
            PathDebug.log(w, "greedy: " + (pillarNext ? "build up"
                    : "step to " + (stepCell == null ? "?" : stepCell.toShortString()))
                    + (toBreak.isEmpty() ? "" : ", breaking " + toBreak)
                    + (placeAt == null ? "" : ", placing at " + placeAt.toShortString()));
        }
        // The greedy planner may succeed with only breaks queued and no step; this catches a plan
        // with neither a step nor a build-up.
        if (!pillarNext && stepCell == null) {
            // Never advance into an empty waiting state: ask again instead of looping plan -> move.
            return soft(w, "could not work out a step", false);
        }
        if (!toBreak.isEmpty()) {
            mode = Mode.BREAK;
            return WorkerOrder.Status.RUNNING;
        }
        return afterBreaks(w);
    }

    private static String describe(Deque<RoutePlanner.Step> r) {
        if (r == null || r.isEmpty()) {
            return "no steps";
        }
        StringBuilder b = new StringBuilder(r.size() + " steps:");
        int i = 0;
        for (RoutePlanner.Step s : r) {
            // Only the first 40 steps are written, keeping debug lines bounded for long routes.
            if (i++ >= 40) { b.append(" ..."); break; }
            // Each step is written as its kind's first letter followed by its feet position with
            // spaces removed.
            b.append(' ').append(s.kind().name().charAt(0))
                    .append(s.feet().toShortString().replace(" ", ""));
            if (!s.breaks().isEmpty()) {
                b.append("[break ").append(s.breaks().size()).append(']');
            }
        }
        return b.toString();
    }

    /** Loads one route step into the machinery that already knows how to execute it. */
    private void follow(RoutePlanner.Step step) {
        resetPlan();
        toBreak.addAll(step.breaks());
        switch (step.kind()) {
            case PILLAR -> pillarNext = true;
            case BRIDGE -> {
                placeAt = step.place();
                stepCell = step.feet();
            }
            default -> stepCell = step.feet();
        }
    }

    private static boolean near(BlockPos a, BlockPos b) {
        // Near means at most one block apart horizontally by Manhattan distance (no diagonals) and
        // at most one block vertically.
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getZ() - b.getZ()) <= 1
                && Math.abs(a.getY() - b.getY()) <= 1;
    }

    /** After any breaking, goes straight to executing the next ready move (never re-plans). */
    private WorkerOrder.Status afterBreaks(WorkerEntity w) {
        if (pillarNext) {
            pillarNext = false;
            mode = Mode.PILLAR;
            pillarStarted = false;
            return WorkerOrder.Status.RUNNING;
        }
        if (placeAt != null) {
            // The scaffold is placed before MOVE begins so the step cell has a floor when the
            // worker walks onto it.
            if (!WorkerActions.placeScaffold(w, placeAt)) {
                return soft(w, "could not place scaffold", true);
            }
            actions++;
            placeAt = null;
        }
        mode = Mode.MOVE;
        stepTicks = 0;
        return WorkerOrder.Status.RUNNING;
    }

    /** Tries a plan without breaking first, then one with breaking if that is allowed. */
    private boolean plan(WorkerEntity w, BlockPos p) {
        if (planPass(w, p, false)) {
            return true;
        }
        // The breaking pass runs only if the no-break pass failed, and only when blocks are not
        // being kept and the config allows path breaking.
        return !keepBlocks && Config.PATH_BREAKING.get() && planPass(w, p, true);
    }

    private void resetPlan() {
        toBreak.clear();
        placeAt = null;
        stepCell = null;
        pillarNext = false;
    }

    private boolean planPass(WorkerEntity w, BlockPos p, boolean breaking) {
        allowBreak = breaking;
        resetPlan();
        int dx = goal.getX() - p.getX();
        int dz = goal.getZ() - p.getZ();
        int dy = goal.getY() - p.getY();
        int adx = Math.abs(dx);
        int adz = Math.abs(dz);
        // Horizontally close to a goal more than a block above: try building up first.
        int reach = Math.max(3, (int) Math.ceil(arriveRadius));

        if (dy > 1 && Math.max(adx, adz) <= reach) {
            if (planPillar(w, p)) {
                return true;
            }
            // A failed build-up may have left partial state behind, so it is wiped before trying
            // horizontal moves.
            resetPlan();
        }
        if (adx == 0 && adz == 0) {
            if (dy > 0) {
                return planPillar(w, p);
            }
            if (dy < 0) {
                return planDigDown(w, p);
            }
            stepCell = p;
            return true;
        }
        Direction xDir = dx > 0 ? Direction.EAST : Direction.WEST;
        Direction zDir = dz > 0 ? Direction.SOUTH : Direction.NORTH;
        Direction primary = adx >= adz ? xDir : zDir;
        // Secondary is null when the worker is already aligned on that axis, so no sideways move
        // away from the goal is tried.
        Direction secondary = adx >= adz ? (dz == 0 ? null : zDir) : (dx == 0 ? null : xDir);

        if (planDirection(w, p, primary, dy)) {
            return true;
        }
        resetPlan();
        if (secondary != null && planDirection(w, p, secondary, dy)) {
            return true;
        }
        resetPlan();
        // Neither direction works: build up if the goal is higher.
        if (dy > 0) {
            return planPillar(w, p);
        }
        return false;
    }

    private boolean planDirection(WorkerEntity w, BlockPos p, Direction dir, int dy) {
        Level l = w.level();
        BlockPos n = p.relative(dir);
        boolean wantUp = dy > 0;
        boolean wantDown = dy < 0;
        BlockPos nHead = n.above();

        // Foot and head room are both needed for a worker two blocks tall.
        if (WorkerActions.passable(l, n) && WorkerActions.passable(l, nHead)) {
            return planFloor(l, n, wantDown);
        }
        if (!allowBreak) {
            // Blocked and not breaking: build up here or move to a column with room to do so.
            return planPillar(w, p);
        }
        // When climbing, the obstacle itself is kept as the new floor; the two cells above it and
        // the cell above our head are cleared so the jump up fits.
        if (wantUp && !WorkerActions.passable(l, n)) {
            // The block in the way becomes the step; clear the space above it and our headroom.
            BlockPos up = n.above();
            if (!tryClear(l, up, up.above(), p.above(2))) {
                return false;
            }
            // The step cell is one block higher than the worker's feet.
            stepCell = up;
            return true;
        }
        if (!tryClear(l, n, nHead)) {
            return false;
        }
        return planFloor(l, n, wantDown);
    }

    private boolean planFloor(Level l, BlockPos n, boolean wantDown) {
        if (WorkerActions.hasFloor(l, n.below())) {
            stepCell = n;
            return true;
        }
        if (wantDown && WorkerActions.safeToDrop(l, n)) {
            stepCell = n;
            return true;
        }
        if (WorkerActions.canPlaceScaffold(l, n.below())) {
            placeAt = n.below();
            stepCell = n;
            return true;
        }
        failReason = "gap with nothing to build on";
        return false;
    }

    private boolean planPillar(WorkerEntity w, BlockPos p) {
        Level l = w.level();
        if (!Config.PATH_PLACING.get()) {
            failReason = "building up is disabled";
            return false;
        }
        // Build-up needs two free cells over the feet: one for the head now and one for the head
        // after rising a block.
        if (WorkerActions.passable(l, p.above()) && WorkerActions.passable(l, p.above(2))) {
            pillarNext = true;
            return true;
        }
        if (allowBreak) {
            if (tryClear(l, p.above(), p.above(2))) {
                pillarNext = true;
                return true;
            }
            return false;
        }
        // Not allowed to break the ceiling here: step onto the neighbouring column with room
        // to build up that is closest to the goal.
        Direction best = null;
        double bestDist = java.lang.Double.MAX_VALUE;
        for (Direction d : SIDES) {
            BlockPos q = p.relative(d);
            // A neighbour qualifies only if it can be stood on now and has two more free cells
            // above the head for building up there later.
            if (WorkerActions.passable(l, q)
                    && WorkerActions.passable(l, q.above())
                    && WorkerActions.hasFloor(l, q.below())
                    && WorkerActions.passable(l, q.above(2))
                    && WorkerActions.passable(l, q.above(3))) {
                double dist = q.distSqr(goal);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = d;
                }
            }
        }
        if (best != null) {
            stepCell = p.relative(best);
            return true;
        }
        failReason = "no room to build up without breaking";
        return false;
    }

    private boolean planDigDown(WorkerEntity w, BlockPos p) {
        Level l = w.level();
        BlockPos floor = p.below();
        // A missing floor means the worker simply falls, so no break or permission check is
        // needed.
        if (!WorkerActions.hasFloor(l, floor)) {
            stepCell = p.below(); // no floor below: just drop
            return true;
        }
        if (!allowBreak) {
            failReason = "would have to dig down";
            return false;
        }
        if (!WorkerActions.safeToDrop(l, floor)) {
            failReason = "unsafe to dig down";
            return false;
        }
        if (!tryClear(l, floor)) {
            return false;
        }
        stepCell = p.below();
        return true;
    }

    /** Adds the blocks that are in the way to the break list, or fails if they may not be touched. */
    private boolean tryClear(Level l, BlockPos... cells) {
        for (BlockPos c : cells) {
            if (!WorkerActions.passable(l, c)) {
                if (!allowBreak) {
                    failReason = "blocked (and not breaking)";
                    return false;
                }
                if (!WorkerActions.canBreak(l, c)) {
                    failReason = "blocked by something workers may not break";
                    return false;
                }
                // Breaks are queued, not done, here; a pass that fails on a later cell still
                // leaves earlier cells queued, which callers clear with resetPlan.
                toBreak.add(c);
            }
        }
        return true;
    }

    // --- breaking ----------------------------------------------------------

    private WorkerOrder.Status doBreak(WorkerEntity w) {
        Level level = w.level();
        if (breakPos == null) {
            breakPos = toBreak.poll();
            if (breakPos == null) {
                return afterBreaks(w);
            }
            BlockState s = level.getBlockState(breakPos);
            // Cells already cleared since planning are skipped without costing an action.
            if (WorkerActions.passable(level, breakPos)) {
                breakPos = null;
                return WorkerOrder.Status.RUNNING;
            }
            breakNeeded = WorkerActions.breakTicks(w, s, breakPos);
            // Checking once when the block is first chosen keeps a very slow block from tying the
            // worker up for minutes.
            if (breakNeeded > MAX_BREAK_TICKS) {
                return soft(w, "block too hard to break", false);
            }
            breakProgress = 0;
            lastCrack = -1;
        }
        // Too far away to break the block: treat it as a setback and re-plan.
        if (w.distanceToSqr(Vec3.atCenterOf(breakPos)) > Standing.reachSq() + 4.0) {
            return soft(w, "target block out of reach", true);
        }
        BlockState s = level.getBlockState(breakPos);
        ItemStack tool = WorkerTools.best(s, w.toolTier());
        WorkerTools.show(w, tool);
        w.getLookControl().setLookAt(Vec3.atCenterOf(breakPos));
        if (breakProgress % 6 == 0) {
            w.swing(InteractionHand.MAIN_HAND);
        }
        breakProgress++;

        // Maps progress to crack stages 0 to 9; e.g. 13 of 40 ticks gives 130/40 = stage 3. Only
        // changes are sent to clients.
        int stage = Math.min(9, breakProgress * 10 / breakNeeded);
        if (stage != lastCrack && level instanceof ServerLevel sl) {
            lastCrack = stage;
            sl.destroyBlockProgress(w.getId(), breakPos, stage);
        }
        if (breakProgress >= breakNeeded) {
            PathDebug.log(w, "BREAKING " + level.getBlockState(breakPos).getBlock()
                    + " at " + breakPos.toShortString());
            boolean allowed = WorkerActions.finishBreak(w, breakPos);
            if (level instanceof ServerLevel sl) {
                // Stage -1 removes the crack overlay whether or not the break was allowed.
                sl.destroyBlockProgress(w.getId(), breakPos, -1);
            }
            breakPos = null;
            actions++;
            if (!allowed) {
                return soft(w, "that block is protected", false);
            }
        }
        return WorkerOrder.Status.RUNNING;
    }

    /** Removes the in-progress crack overlay (the break is abandoned, not completed). */
    private void clearCracks(WorkerEntity w) {
        if (breakPos != null && w.level() instanceof ServerLevel sl) {
            sl.destroyBlockProgress(w.getId(), breakPos, -1);
        }
    }

    // --- moving ------------------------------------------------------------

    private WorkerOrder.Status doMove(WorkerEntity w) {
        if (stepCell == null) {
            mode = Mode.PLAN;
            return WorkerOrder.Status.RUNNING;
        }
        Vec3 c = Vec3.atBottomCenterOf(stepCell);
        double dx = w.getX() - c.x;
        double dz = w.getZ() - c.z;
        // Within about 0.35 blocks horizontally (0.12 squared distance) and 0.7 vertically counts
        // as standing on the cell.
        boolean there = dx * dx + dz * dz < 0.12 && Math.abs(w.getY() - c.y) < 0.7;
        if (there && (w.onGround() || w.isInWater())) {
            mode = Mode.PLAN;
            stepTicks = 0;
            return WorkerOrder.Status.RUNNING;
        }
        if (++stepTicks > STEP_TIMEOUT) {
            return soft(w, "could not complete a step", true);
        }
        // In the first ticks of a step, open any closed doorway at feet or head height.
        if (stepTicks <= 2) {
            for (BlockPos cell : new BlockPos[] {stepCell, stepCell.above()}) {
                if (Doorways.closedOpenable(w.level(), cell)) {
                    w.doorways().open(w, cell);
                }
            }
        }
        w.getMoveControl().setWantedPosition(c.x, c.y, c.z, 1.0);
        return WorkerOrder.Status.RUNNING;
    }

    // --- building upward ---------------------------------------------------

    private WorkerOrder.Status doPillar(WorkerEntity w) {
        if (!pillarStarted) {
            pillarStarted = true;
            pillarBase = w.blockPosition();
            jumped = false;
            airborne = false;
            placed = false;
            jumpWait = 0;
        }
        Vec3 c = Vec3.atBottomCenterOf(pillarBase);
        // The scaffold goes into the base cell once the feet have risen at least a full block
        // above it during the jump.
        if (!w.onGround()) {
            airborne = true;
            if (!placed && w.getY() >= pillarBase.getY() + 1.0 && WorkerActions.placeScaffold(w, pillarBase)) {
                placed = true;
                actions++;
            }
            return WorkerOrder.Status.RUNNING;
        }
        // Landing ends a jump: with a block placed the worker now stands one higher and re-plans;
        // without one it retries.
        if (airborne) {
            airborne = false;
            if (placed) {
                pillarStarted = false;
                mode = Mode.PLAN;
                return WorkerOrder.Status.RUNNING;
            }
            jumped = false; // landed without placing; try again from the ground
            // More than 6 missed jumps count as one setback and the counter restarts for the next
            // attempt.
            if (++pillarFailures > 6) {
                pillarFailures = 0;
                return soft(w, "could not build up", true);
            }
        }
        if (!jumped) {
            double dx = w.getX() - c.x;
            double dz = w.getZ() - c.z;
            // The jump starts only within 0.3 blocks of the column centre, so the placed block
            // lands under the worker.
            if (dx * dx + dz * dz > 0.09) {
                w.getMoveControl().setWantedPosition(c.x, w.getY(), c.z, 0.6);
                return WorkerOrder.Status.RUNNING;
            }
            w.getJumpControl().jump();
            jumped = true;
            jumpWait = 0;
        } else if (++jumpWait > 10) {
            jumped = false;
        }
        return WorkerOrder.Status.RUNNING;
    }

    // --- shared ------------------------------------------------------------

    private boolean arrived(WorkerEntity w) {
        double dx = w.getX() - target.x;
        double dz = w.getZ() - target.z;
        // Arrival is a horizontal circle of arriveRadius with 1.5 blocks vertical tolerance, so
        // standing on a block above or below the target still counts; in mid-jump it does not.
        return (w.onGround() || w.isInWater())
                && Math.sqrt(dx * dx + dz * dz) <= arriveRadius && Math.abs(w.getY() - target.y) <= 1.5;
    }

    private WorkerOrder.Status fail(WorkerEntity w, String reason) {
        failReason = reason;
        stop(w);
        return WorkerOrder.Status.FAILED;
    }

    /** A failed attempt that may deserve another go: abandon the plan, maybe shove aside. */
    private WorkerOrder.Status soft(WorkerEntity w, String reason, boolean nudge) {
        failReason = reason;
        PathDebug.log(w, "setback: " + reason + " (" + (softFailures + 1) + " in a row)");
        route = null; // search a fresh route next time
        // The count is checked before cleanup because fail() calls stop(), which does its own
        // cleanup.
        if (++softFailures > MAX_SOFT_FAILURES) {
            return fail(w, reason);
        }
        clearCracks(w);
        toBreak.clear();
        breakPos = null;
        placeAt = null;
        pillarNext = false;
        pillarStarted = false;
        stepCell = null;
        stepTicks = 0;
        mode = Mode.PLAN;
        // A random 6 to 17 tick pause spreads out retries of workers stuck in the same place.
        cooldown = 6 + w.getRandom().nextInt(12);
        if (nudge && stepAside(w)) {
            // A successful sidestep starts moving at once instead of waiting out the pause.
            cooldown = 0;
        }
        return WorkerOrder.Status.RUNNING;
    }

    /** Picks an open neighbour with a floor, starting from a random side, and moves there. */
    private boolean stepAside(WorkerEntity w) {
        Level l = w.level();
        BlockPos p = w.blockPosition();
        int start = w.getRandom().nextInt(SIDES.length);
        for (int i = 0; i < SIDES.length; i++) {
            BlockPos q = p.relative(SIDES[(start + i) % SIDES.length]);
            if (WorkerActions.passable(l, q) && WorkerActions.passable(l, q.above())
                    && WorkerActions.hasFloor(l, q.below())) {
                stepCell = q;
                mode = Mode.MOVE;
                stepTicks = 0;
                return true;
            }
        }
        return false;
    }
}
