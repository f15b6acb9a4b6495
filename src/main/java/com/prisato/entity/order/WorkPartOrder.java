package com.prisato.entity.order;

import com.prisato.Config;
import com.prisato.ModRegistry;
import com.prisato.SafeZones;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.WorkerTools;
import com.prisato.task.AreaTask;
import com.prisato.task.McWorld;
import com.prisato.task.Standing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Walks to claimed work cells of an {@link AreaTask} and works them. An order holds one part at a time,
 *  reports in every second to renew its claims, and gives unfinished cells back when it stops. */
public class WorkPartOrder implements WorkerOrder {
    private static final int MAX_WALK_RETRIES = 3;
    private static final int MATERIAL_WAIT_TICKS = 60;
    private static final int CELL_TIMEOUT_TICKS = 500; // 25 seconds on one cell: give up on it and move on
    private static final int PLACE_LIMIT = 3;
    private static final int UNSTICK_TICKS = 60; // ticks without getting closer before digging a way through
    private static final int DIG_LIMIT = 12;   // times one cell may be touched before giving up on it

    private static final int PLACE_FLAGS = 2 | 16; // send to clients, skip neighbour shape updates

    private final AreaTask task;
    private boolean joined;
    private final Deque<BlockPos> cells = new ArrayDeque<>();
    private BlockPos current;
    private MoveToOrder walk;
    private BlockPos standSpot;
    private int walkTicks, lastCloser, walkRetries;
    private double bestStandDistance;
    private BlockPos unstick; // a block in the way of the walk, being dug out
    private int breakProgress, breakNeeded, lastCrack = -1, waitTicks, cellTicks;
    private int givenUp;
    private static final int GIVE_UP_STREAK = 3; // cells given up in a row before the order ends
    private WorkerEntity self;  // the worker running this order, credited when a cell finishes
    private int cooldown;
    private boolean finished;
    private String failReason;
    /** A part of the task's area, claimed up front. */
    public WorkPartOrder(AreaTask task, List<BlockPos> part, long now) {
        this.task = task;
        if (part != null) this.cells.addAll(part);
    }

    /** The work this order is doing. */
    public AreaTask task() { return task; }

    /** An order holding no cells, used to ask whether a block needs work. */
    public static WorkPartOrder probe(AreaTask task) { return new WorkPartOrder(task, null, 0); }

    /** Whether this block still wants work done on it. */
    public boolean needsWorkAt(net.minecraft.world.level.Level level, BlockPos pos) { return needsWork(level, pos); }

    @Override
    public void start(WorkerEntity w) { task.joinCrew(); joined = true; }

    @Override
    public Status tick(WorkerEntity w) {
        self = w;
        // A cancelled task drops everything without giving cells back; finished is set so stop()
        // does not return cells to a task that no longer wants them.
        if (task.isCancelled()) { finished = true; current = null; cells.clear(); return Status.DONE; }
        if (cooldown > 0) { cooldown--; return Status.RUNNING; }
        // Claims are renewed on every tick whose count is a multiple of 20, so with 20 ticks a
        // second this runs once a second; a tick spent cooling down returns above and skips it.
        if (w.tickCount % 20 == 0) reportIn(w); // renew the held claims once a second
        if (current == null) {
            // Looks for a cell at most 30 times per tick: each pass either finds one, stops, or
            // pulls another part from the task. The cap keeps a task that hands out only finished
            // cells from spinning the tick forever.
            for (int guard = 0; current == null && guard++ < 30;) {
                current = nextWorkCell(w);
                if (current != null) break;
                // A pending release ends the order before more cells are claimed, so a released
                // worker stops taking new parts from the task.
                if (task.consumeRelease()) { finished = true; return Status.DONE; }
                List<BlockPos> more = task.nextPart(w.position(), w.level().getGameTime(),
                    cell -> hasStand(w.level(), task, cell), null);
                if (more == null || more.isEmpty()) break;
                cells.addAll(more);
            }
            if (current == null) { finished = true; return Status.DONE; }
            // A new cell starts with no walk, no stand, no dig progress and a fresh timeout; stale
            // break ticks from the previous cell would otherwise carry over to this one.
            dropWalk(w); cellTicks = 0; walkRetries = 0; breakProgress = 0; breakNeeded = 0; lastCrack = -1; waitTicks = 0;
        }
        // One cell that cannot be finished in twenty-five seconds (an unfillable cell, a route-less pocket)
        // must not hold its worker hostage: give it back and move on.
        if (++cellTicks > CELL_TIMEOUT_TICKS) { deferCell(w); return Status.RUNNING; }
        if (!needsWork(w.level(), current)) { completeCell(); return Status.RUNNING; }
        if (!inReach(w, current)) return walkToward(w);
        return work(w);
    }

    @Override
    public void stop(WorkerEntity w) {
        if (joined) { task.leaveCrew(); joined = false; }
        if (w.level() instanceof ServerLevel sl && current != null) sl.destroyBlockProgress(w.getId(), current, -1);
        dropWalk(w);
        // Returned cells include the one in hand, put first, so the task gets back everything this
        // order still held.
        if (!finished) { // an interrupted worker returns its cells instead of holding on to them
            List<BlockPos> rest = new ArrayList<>();
            if (current != null) rest.add(current);
            rest.addAll(cells);
            task.returnPart(rest, false);
        }
    }

    /** Why the order ended unsuccessfully. */
    @Override public String failureReason() { return failReason; }

    /** What the order does and how far the task has come. */
    @Override public String describe() {
        String what = switch (task.type()) {
            case DIG -> "dig ";
            case BUILD -> "build ";
            case BLUEPRINT -> "construct " + task.label() + " ";
            case FARM -> "farm ";
            case HARVEST -> "harvest ";
            case STORAGE -> "place storage ";
            case FLUID -> task.fluid().name().toLowerCase() + " ";
        };
        return what + task.done() + "/" + task.total();
    }

    /** The nearest of the held cells that still needs work. */
    private BlockPos nextWorkCell(WorkerEntity w) {
        while (!cells.isEmpty()) {
            BlockPos best = null; double bestDistance = Double.MAX_VALUE;
            for (BlockPos c : cells) {
                double d = c.distToCenterSqr(w.getX(), w.getY(), w.getZ());
                if (d < bestDistance) { bestDistance = d; best = c; }
            }
            // The nearest cell is removed from the queue before it is checked, so a cell that is
            // finished or kept here is never picked up again by this order.
            cells.remove(best);
            if (task.laneKept(best)) { // a kept lane is not worked
                task.finish(best);
                continue;
            }
            if (needsWork(w.level(), best)) return best;
            task.finish(best); // arrived already done
        }
        return null;
    }

    /** Give up on the cell, noting why it cannot be built, and move on. */
    private void abandonCell(String why) {
        if (current != null) task.noteUnbuildable(current, why);
        completeCell();
    }

    /** The cell is finished (or abandoned): report it and clear the work in hand. */
    private void completeCell() {
        if (current != null) {
            task.finish(current);
            if (self != null) self.noteProgress(); // a finished cell counts as progress for the worker
        }
        current = null;
        givenUp = 0;
        if (self != null && standSpot != null) { WorkSiteReservations.release(self.level(), standSpot, self.getUUID()); standSpot = null; }
    }

    /** The every-second handshake: renew the held claims so the reservation never times out of a live order. */
    private void reportIn(WorkerEntity w) {
        List<BlockPos> held = new ArrayList<>(cells);
        if (current != null) held.add(current);
        long now = w.level().getGameTime();
        task.renew(held, now);
        if (standSpot != null) WorkSiteReservations.reserve(w.level(), standSpot, w.getUUID(), now);
    }

    private static boolean isTreePart(BlockState s) {
        return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(Blocks.VINE) || s.is(Blocks.MANGROVE_ROOTS);
    }

    /** Leaves that grew on a tree. Leaves marked persistent were placed by a player and are kept. */
    public static boolean isNaturalLeaf(BlockState s) {
        return s.is(BlockTags.LEAVES) && !(s.hasProperty(net.minecraft.world.level.block.LeavesBlock.PERSISTENT)
            && s.getValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT));
    }

    private static boolean tillable(BlockState s) {
        return s.is(Blocks.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT_PATH);
    }

    private static boolean isPlantable(net.minecraft.world.level.block.Block block) {
        return block instanceof CropBlock || block instanceof net.minecraft.world.level.block.StemBlock;
    }

    /** Nothing solid above the soil: air, replaceable blocks, flowers and grass. */
    private static boolean clearable(BlockState s) {
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.FLOWERS) || s.is(Blocks.SHORT_GRASS)
            || s.is(Blocks.FERN) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.LARGE_FERN);
    }

    /** What a worker may take as a crop: only what has grown all the way. */
    public static boolean isRipe(net.minecraft.world.level.Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        net.minecraft.world.level.block.Block b = s.getBlock();
        if (b instanceof CropBlock crop) return crop.isMaxAge(s);
        if (b instanceof net.minecraft.world.level.block.NetherWartBlock)
            return s.getValue(net.minecraft.world.level.block.NetherWartBlock.AGE) >= 3;
        if (s.is(Blocks.MELON) || s.is(Blocks.PUMPKIN)) return true;
        if (s.is(Blocks.SUGAR_CANE)) return level.getBlockState(pos.below()).is(Blocks.SUGAR_CANE); // only cane standing on cane
        return false;
    }

    /** Properties a worker never writes for itself: stair shape, connections, power, open/lit, leaf decay - an
     *  update reshaping a block under the worker is not a mistake. Anything else must match the plan. */
    private static final java.util.Set<Property<?>> SELF_SHAPED = java.util.Set.of(
        BlockStateProperties.STAIRS_SHAPE,
        BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST,
        BlockStateProperties.UP, BlockStateProperties.DOWN,
        BlockStateProperties.NORTH_WALL, BlockStateProperties.EAST_WALL, BlockStateProperties.SOUTH_WALL, BlockStateProperties.WEST_WALL,
        BlockStateProperties.POWER, BlockStateProperties.POWERED, BlockStateProperties.OPEN, BlockStateProperties.LIT,
        BlockStateProperties.DISTANCE, BlockStateProperties.PERSISTENT);

    /** Material and intent agree; connection and orientation are left to the game's own updates. */
    public static boolean sameConnecting(BlockState have, BlockState want) {
        if (have.getBlock() != want.getBlock()) return false;
        if (have == want) return true;
        for (Property<?> property : want.getProperties()) {
            if (SELF_SHAPED.contains(property)) continue;
            // A planned property the block lacks, or that holds another value, counts as a
            // mismatch, unless the game sets that property itself.
            if (have.hasProperty(property) && have.getValue(property).equals(want.getValue(property))) continue;
            return false;
        }
        return true;
    }

    /** True while a cell still wants work done. */
    private boolean needsWork(net.minecraft.world.level.Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return switch (task.type()) {
            case DIG -> !s.isAir() && !(s.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)
                && (!task.treesOnly() || isTreePart(s))
                && WorkerActions.canBreakForTask(level, pos);
            case BUILD -> {
                if (task.item() instanceof net.minecraft.world.item.BlockItem blockItem) {
                    net.minecraft.world.level.block.Block target = blockItem.getBlock();
                    if (s.is(target)) yield false;
                    // plants need farmland below, or soil that can be tilled into it
                    if (isPlantable(target)) {
                        BlockState below = level.getBlockState(pos.below());
                        if (!below.is(Blocks.FARMLAND) && !tillable(below)) yield false;
                    }
                }
                yield s.isAir() || s.canBeReplaced()
                    || s.is(ModRegistry.SCAFFOLD.get())                      // scaffolding is placed over
                    || s.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock // liquid is placed into
                    // something solid in the way: only worth doing if it may be dug out
                    || (task.item() instanceof net.minecraft.world.item.BlockItem bi
                        && !isPlantable(bi.getBlock()) && WorkerActions.canBreakForTask(level, pos));
            }
            case BLUEPRINT -> {
                BlockState want = task.planned(pos);
                if (want == null || s == want || sameConnecting(s, want)) yield false;
                if (want.isAir()) yield !s.isAir() && !(s.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)
                    && WorkerActions.canBreakForTask(level, pos);
                // free space is placeable as-is; anything solid in the way only if it may be dug
                yield s.isAir() || s.canBeReplaced() || s.is(ModRegistry.SCAFFOLD.get())
                    || s.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock
                    || WorkerActions.canBreakForTask(level, pos);
            }
            // One cell is one piece of a plot or trench: dirt to till, soil to sow, soil to flood.
            case FARM -> {
                // Water columns are matched by x and z only; their soil counts as done once it
                // holds a water source.
                if (task.isWaterColumn(pos.getX(), pos.getZ())) // a water column: soil still to be flooded
                    yield (!s.is(Blocks.WATER) || !s.getFluidState().isSource())
                        && (tillable(s) || s.is(Blocks.FARMLAND) || s.is(Blocks.COARSE_DIRT));
                BlockState above = level.getBlockState(pos.above());
                boolean grounded = s.is(Blocks.FARMLAND); // already tilled: finish planting or leave it alone
                if (!grounded && !tillable(s)) yield false;
                if (!clearable(above) && !isPlantable(above.getBlock())) yield false; // something built on it: not ours
                // Farmland with a plant on it is done; bare farmland or soil still to be tilled
                // needs work.
                yield !grounded || !isPlantable(above.getBlock()); // tilled and planted: done
            }
            case HARVEST -> isRipe(level, pos);
            case STORAGE -> s.isAir() || s.canBeReplaced();
            case FLUID -> switch (task.fluid()) {
                case DRAIN -> !s.getFluidState().isEmpty();
                case WATER -> !(s.is(Blocks.WATER) && s.getFluidState().isSource())
                    && (s.isAir() || s.canBeReplaced() || !s.getFluidState().isEmpty());
                case LAVA -> !(s.is(Blocks.LAVA) && s.getFluidState().isSource())
                    && (s.isAir() || s.canBeReplaced() || !s.getFluidState().isEmpty());
            };
        };
    }

    private boolean inReach(WorkerEntity w, BlockPos pos) {
        // Close enough is not enough for tasks that fill the cell: a worker standing inside the cell it must
        // fill cannot place there, so it does not count as in reach.
        if (w.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > Standing.reachSq()) return false;
        AreaTask.Type t = task.type();
        boolean fills = t == AreaTask.Type.BUILD || t == AreaTask.Type.BLUEPRINT || t == AreaTask.Type.FLUID
            || t == AreaTask.Type.STORAGE
            || (t == AreaTask.Type.FARM && task.isWaterColumn(pos.getX(), pos.getZ()));
        // A filling task may not place into a cell the worker's own box overlaps, so the worker
        // has to step out first.
        return !(fills && w.getBoundingBox().intersects(new net.minecraft.world.phys.AABB(pos)));
    }

    private void dropWalk(WorkerEntity w) {
        if (walk != null) { walk.stop(w); walk = null; }
        if (unstick != null) {
            if (w.level() instanceof ServerLevel sl) sl.destroyBlockProgress(w.getId(), unstick, -1);
            unstick = null;
        }
        if (standSpot != null) { WorkSiteReservations.release(w.level(), standSpot, w.getUUID()); standSpot = null; }
    }

    /** Which stands this worker may not choose: any spot another worker holds, or one another living entity stands in. */
    private java.util.function.Predicate<BlockPos> takenSpots(WorkerEntity w) {
        long now = w.level().getGameTime();
        java.util.UUID me = w.getUUID();
        return cell -> {
            if (!WorkSiteReservations.available(w.level(), cell, me, now)) return true;
            for (var e : w.level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(cell).deflate(0.15))) {
                if (e != w) return true;
            }
            return false;
        };
    }

    private Status walkToward(WorkerEntity w) {
        if (unstick != null) return unstickStep(w);
        if (walk == null) {
            // The stand is chosen with other workers' reservations and occupants excluded, then
            // reserved at once so no second worker picks it.
            BlockPos stand = findStand(w.level(), task, current, w.blockPosition(), standsAbove(), takenSpots(w));
            if (stand == null) return giveUpCell(w);
            standSpot = stand;
            WorkSiteReservations.reserve(w.level(), stand, w.getUUID(), w.level().getGameTime());
            walkTicks = 0; lastCloser = 0; bestStandDistance = Double.MAX_VALUE;
            walk = new MoveToOrder(Vec3.atBottomCenterOf(stand), 0.9);
            if (task.reachGated()) walk.keepBlocks();
            walk.start(w);
        }
        Status st = walk.tick(w);
        if (st == Status.RUNNING) {
            walkTicks++;
            double distance = w.position().distanceTo(Vec3.atBottomCenterOf(standSpot));
            // Only a gain of more than 0.75 blocks counts as getting closer; jitter in place does
            // not reset the stuck timer. Real progress also resets the cell timeout, so a long but
            // moving walk is not given up.
            if (distance < bestStandDistance - 0.75) { bestStandDistance = distance; lastCloser = walkTicks; cellTicks = 0; }
            // Hard-stuck somewhere the route cannot find: dig a way out instead of standing forever. Excavations
            // only, and only where the task permits it.
            if (walkTicks - lastCloser > UNSTICK_TICKS && tryUnstick(w)) return Status.RUNNING;
            // The blink reaches at most 192 here and 128 after a failed route; when it succeeds
            // the walk is dropped so the next tick plans a fresh route from where the worker
            // lands.
            if (walkTicks - lastCloser > Config.BLINK_SECONDS.get() * 20 && w.blinkTo(standSpot, 192)) {
                walk.stop(w); walk = null;
            }
            return Status.RUNNING;
        }
        if (st == Status.FAILED && tryUnstick(w)) return Status.RUNNING; // route-less: blocks in the way, or nowhere to go
        var spot = standSpot;
        walk.stop(w); walk = null;
        if (spot != null) { WorkSiteReservations.release(w.level(), spot, w.getUUID()); standSpot = null; }
        // A repeated route failure: blink to the stand instead of walking there.
        if (++walkRetries > 1 && st == Status.FAILED && spot != null && w.blinkTo(spot, 128)) return Status.RUNNING;
        // With the limit of 3, the fourth failed walk on this cell gives it up and marks the
        // worker as stuck.
        if (walkRetries > MAX_WALK_RETRIES) { w.noteStuck(); return giveUpCell(w); } // rerouting did not save it
        return Status.RUNNING;
    }

    /** For a stuck walker on an excavation: find the block in the way on the route and, if it is in reach and
     *  the task allows it, start digging it out. */
    private boolean tryUnstick(WorkerEntity w) {
        // Unsticking only happens on reach-gated tasks on the server, and only while a stand is
        // chosen, because the route is traced to that stand.
        if (!task.reachGated() || !(w.level() instanceof ServerLevel sl) || standSpot == null) return false;
        var world = new com.prisato.task.McWorld(sl);
        BlockPos at = com.prisato.task.Unstick.blockerOnRoute(world, w.blockPosition(), standSpot, java.util.Set.of());
        if (at == null || !inReach(w, at)) return false;
        // The task caps how often one blocker may be dug, at 12, so a refilling block cannot hold
        // the worker forever.
        if (!task.mayUnstick(at, sl.getGameTime(), DIG_LIMIT)) return false;
        if (walk != null) { walk.stop(w); walk = null; }
        unstick = at; breakNeeded = 0; breakProgress = 0;
        return true;
    }

    /** Dig the blocker, then resume the walk to the cell. */
    private Status unstickStep(WorkerEntity w) {
        // digStep works on current, so the blocker is swapped in for one step; the finally block
        // restores the real cell even when digging throws.
        BlockPos keep = current, at = unstick;
        w.getNavigation().stop();
        w.getLookControl().setLookAt(Vec3.atCenterOf(at));
        current = at; // digStep works on `current`; restore the original job after the break completes
        boolean broken;
        // A blocker that is already gone counts as broken without swinging at it.
        try { broken = w.level().getBlockState(at).isAir() || digStep(w); } finally { current = keep; }
        if (broken) {
            unstick = null; breakNeeded = 0; breakProgress = 0; lastCrack = -1;
            task.finish(at);
            // After the blocker is cleared the walk counters start over, so the worker gets a full
            // new try at reaching the stand.
            walkTicks = 0; lastCloser = 0; bestStandDistance = Double.MAX_VALUE; walkRetries = 0;
        }
        return Status.RUNNING;
    }

    /** Defers the cell; returns DONE once cells have been given up three times in a row. */
    private Status giveUpCell(WorkerEntity w) {
        deferCell(w);
        // Three give-ups in a row end the order; completing any cell resets the streak to zero in
        // completeCell.
        if (++givenUp >= GIVE_UP_STREAK) {
            w.noteJobTrouble(task.id(), w.level().getGameTime());
            failReason = "could not reach this part of the job";
            return Status.DONE;
        }
        return Status.RUNNING;
    }

    /** Give the current cell back to the task (another worker may do it) and take a short break from it. */
    private void deferCell(WorkerEntity w) {
        if (current != null) {
            if (w.level() instanceof ServerLevel sl) sl.destroyBlockProgress(w.getId(), current, -1);
            task.defer(current, w.level().getGameTime());
        }
        dropWalk(w);
        current = null;
        // A two-tick pause before the next cell is picked, so the deferred cell and the walk state
        // settle first.
        cooldown = 2;
    }

    /** Whether the current cell is worked from above: every dig, and blueprint cells that should become air. */
    private boolean standsAbove() { return standsAbove(task, current); }

    /** Whether working this cell stands atop the column - shared with the scanner so probes agree with orders. */
    public static boolean standsAbove(com.prisato.task.AreaTask task, BlockPos cell) {
        return switch (task.type()) {
            case DIG -> true;
            // only a cell that wants to be air is worked from atop
            case BLUEPRINT -> { BlockState want = task.planned(cell); yield want != null && want.isAir(); }
            default -> false;
        };
    }

    /** Can a worker reach this cell from anywhere on the site? The cheap scan-time question: no worker is involved. */
    public static boolean hasStand(net.minecraft.world.level.Level level, com.prisato.task.AreaTask task, BlockPos cell) {
        return findStand(level, task, cell, cell, standsAbove(task, cell)) != null;
    }

    private static BlockPos findStand(net.minecraft.world.level.Level level, AreaTask task, BlockPos target, BlockPos from, boolean allowAbove) {
        return findStand(level, task, target, from, allowAbove, null);
    }

    /** Ask {@link Standing} for a spot to work the target from. */
    private static BlockPos findStand(net.minecraft.world.level.Level level, AreaTask task, BlockPos target, BlockPos from, boolean allowAbove, java.util.function.Predicate<BlockPos> taken) {
        if (level instanceof ServerLevel sl) {
            return Standing.find(new McWorld(sl), task, target, from, allowAbove, taken);
        }
        return null;
    }

    private Status work(WorkerEntity w) {
        w.getNavigation().stop();
        w.getLookControl().setLookAt(Vec3.atCenterOf(current));
        return switch (task.type()) {
            case DIG -> dig(w);
            case BUILD -> build(w);
            case BLUEPRINT -> blueprint(w);
            case FARM -> farm(w);
            case HARVEST -> harvest(w);
            case STORAGE -> storage(w);
            case FLUID -> fluid(w);
        };
    }

    private boolean digStep(WorkerEntity w) {
        net.minecraft.world.level.Level level = w.level();
        BlockState s = level.getBlockState(current);
        ItemStack tool = WorkerTools.best(s, w.toolTier());
        WorkerTools.show(w, tool);
        // breakNeeded of 0 means no break is under way; it is clamped to at least 1 so the stage
        // division never divides by zero.
        if (breakNeeded == 0) {
            breakNeeded = Math.max(1, WorkerActions.breakTicks(w, s, current));
            breakProgress = 0;
        }
        if (breakProgress % 6 == 0) w.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        breakProgress++;
        // The crack stage rises from 0 to 9 over the break time; for example 5 of 20 ticks gives 5
        // * 10 / 20 = 2. The break finishes at 20 of 20, before stage 10 would be shown.
        int stage = Math.min(9, breakProgress * 10 / breakNeeded);
        // The crack is only sent when the stage changes, not on every tick.
        if (stage != lastCrack && level instanceof ServerLevel sl) { lastCrack = stage; sl.destroyBlockProgress(w.getId(), current, stage); }
        if (breakProgress >= breakNeeded) {
            WorkerActions.finishBreak(w, current);
            if (level instanceof ServerLevel sl) sl.destroyBlockProgress(w.getId(), current, -1);
            breakNeeded = 0;
            return true;
        }
        return false;
    }

    private Status dig(WorkerEntity w) {
        if (digStep(w)) completeCell();
        return Status.RUNNING;
    }

    /** Take what one piece needs from the table, auto-crafting the shortfall when enabled. True when paid. */
    private boolean pay(ServerLevel level, CommandTableBlockEntity table, net.minecraft.world.item.Item item, int count) {
        if (table.useMaterials(item, count)) return true;
        // Only the shortfall is crafted: with 2 in the table and 5 needed, 3 are asked for.
        // Payment is then tried again in full.
        if (Config.AUTO_CRAFT.get() && com.prisato.craft.AutoCraft.craft(level, table, item, count - table.count(item)))
            return table.useMaterials(item, count);
        return false;
    }

    /** The material ran out: name what is missing and step away from the cell. */
    private Status outOfMaterials(ServerLevel level, WorkerEntity w, net.minecraft.world.item.Item item, int count, CommandTableBlockEntity table) {
        String what = item.getDescription().getString();
        // With auto-craft on, name up to three of the underlying shortages instead of just the item itself.
        if (Config.AUTO_CRAFT.get() && task.warnReady(level.getGameTime())) {
            var shortages = com.prisato.craft.AutoCraft.shortages(level, table.totals(), java.util.Map.of(item, count));
            StringBuilder list = new StringBuilder();
            int shown = 0;
            for (var e : shortages.entrySet()) {
                // At most three shortages are listed; a fourth adds ", ..." and stops the list.
                if (shown++ >= 3) { list.append(", ..."); break; }
                list.append(shown > 1 ? ", " : "").append(e.getValue()).append(' ')
                    .append(e.getKey().getDescription().getString());
            }
            if (list.length() > 0) what = list.toString();
        }
        return outOfMaterials(level, w, what);
    }

    /** Wait without a cell: step off it, name what is missing, hand the cell back for five seconds. */
    private Status outOfMaterials(ServerLevel level, WorkerEntity w, String what) {
        if (task.warnDue(level.getGameTime())) {
            var owner = w.actingPlayer(level);
            if (owner instanceof net.minecraft.server.level.ServerPlayer p && !(owner instanceof net.neoforged.neoforge.common.util.FakePlayer))
                p.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.prisato.waiting_for", what), true);
        }
        // The cell is freed for 100 ticks, five seconds, so another worker with materials can
        // place there meanwhile.
        if (current != null) task.deferFree(current, level.getGameTime() + 100); // another worker may place here
        current = null;
        cooldown = 5;
        return Status.RUNNING;
    }

    /** True (and shoves bystanders out) if someone stands in a cell we are about to fill. */
    private boolean blocked(ServerLevel level) {
        var inside = level.getEntitiesOfClass(LivingEntity.class,
            new net.minecraft.world.phys.AABB(current).deflate(0.1));
        if (inside.isEmpty()) return false;
        Vec3 centre = Vec3.atCenterOf(current);
        for (LivingEntity e : inside) { // nudge them out, workers more gently
            // The worker itself is not pushed, but it still counts as being in the cell.
            if (e == self) continue;
            Vec3 away = e.position().subtract(centre);
            // The push uses only the horizontal offset, with its length clamped to 0.1, so someone
            // standing at the very centre still gets a finite push.
            double len = Math.max(0.1, Math.sqrt(away.x * away.x + away.z * away.z));
            double force = e instanceof WorkerEntity ? 0.3 : 0.45;
            e.push(away.x / len * force, 0.15, away.z / len * force);
        }
        return true;
    }

    private Status build(WorkerEntity w) {
        if (!(w.level() instanceof ServerLevel level)) return Status.RUNNING;
        CommandTableBlockEntity table = w.table(level);
        if (table == null) { failReason = "no Command Table"; return Status.FAILED; }
        net.minecraft.world.item.Item item = task.item();
        net.minecraft.world.item.BlockItem blockItem = item instanceof net.minecraft.world.item.BlockItem bi ? bi : null;
        // Plants need farmland: till the soil below first. The hoe is only shown, never taken from the table.
        if (blockItem != null && isPlantable(blockItem.getBlock())) {
            BlockState below = level.getBlockState(current.below());
            if (tillable(below)) {
                if (!WorkerActions.mayPlace(w, current.below()) || SafeZones.isProtected(level, current.below())) {
                    abandonCell("tilling here was refused by a protection or claim");
                    return Status.RUNNING;
                }
                WorkerTools.show(w, WorkerTools.hoe(w.toolTier()));
                w.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                level.setBlock(current.below(), Blocks.FARMLAND.defaultBlockState(), 3);
                level.playSound(null, current, net.minecraft.sounds.SoundEvents.HOE_TILL, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                // Tilling does not finish the cell; the next tick sees farmland and places the
                // plant.
                cooldown = 4; // the cell itself closes only when the plant is placed
                return Status.RUNNING;
            }
        }
        // Something solid occupies the cell: it must be removed before anything can be placed.
        BlockState have = level.getBlockState(current);
        boolean occupied = !have.isAir() && !have.canBeReplaced() && !have.is(ModRegistry.SCAFFOLD.get())
            && !(have.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock);
        if (occupied) {
            // Dig it out only when placing a block and the task may break it; otherwise give the cell up.
            if (blockItem == null || !WorkerActions.canBreakForTask(level, current)) {
                abandonCell(have.hasBlockEntity() ? "a container or other block with contents is in the way"
                    : "what is in the way cannot be dug");
                return Status.RUNNING;
            }
            if (digStep(w)) {
                // A region protection or claim may refuse the break silently: the block is still there.
                if (!level.getBlockState(current).isAir()) abandonCell("digging here was refused by a protection or claim");
            }
            return Status.RUNNING;
        }
        // The cell lies under a protection or claim: building there is refused outright. Drop the cell as
        // unbuildable instead of spending materials to place nothing.
        if (!com.prisato.entity.WorkerActions.mayPlace(w, current)) {
            abandonCell("building here was refused by a protection or claim");
            return Status.RUNNING;
        }
        // Someone stands where a solid block goes: push them out and wait, but only for a bounded time.
        boolean solid = blockItem != null && blockItem.getBlock().defaultBlockState().canOcclude();
        if (solid && blocked(level)) {
            // Waiting on a bystander is limited to 60 ticks; after that the cell goes back to the
            // task.
            if (++waitTicks > MATERIAL_WAIT_TICKS) deferCell(w);
            return Status.RUNNING;
        }
        if (!pay(level, table, item, 1)) {
            return outOfMaterials(level, w, item, 1, table);
        }
        WorkerTools.show(w, new ItemStack(item));
        w.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        boolean placed = WorkerActions.placeItemAt(w, level, current, item, table, task.facing(), task.topHalf());
        if (!placed) {   // could not place here: the material goes back
            // Unless the table supplies materials for free, the item is inserted back into the
            // table's store so the failed placement costs nothing.
            if (!table.freeMaterials()) table.insert(new ItemStack(item));
            // deferred rather than completed, so the cell can be tried again later
            deferCell(w);
            return Status.RUNNING;
        }
        completeCell();
        cooldown = 2;
        return Status.RUNNING;
    }

    private Status blueprint(WorkerEntity w) {
        if (!(w.level() instanceof ServerLevel level)) return Status.RUNNING;
        BlockState want = task.planned(current);
        BlockState have = level.getBlockState(current);
        boolean wantsAir = want.isAir();
        boolean occupied = !have.isAir() && !have.canBeReplaced() && !have.is(ModRegistry.SCAFFOLD.get())
            && !(have.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock);

        if (occupied) {
            if (!WorkerActions.canBreakForTask(level, current)) {
                abandonCell(have.hasBlockEntity() ? "a container or other block with contents is in the way"
                    : "what is in the way cannot be dug (bedrock or similar)");
                return Status.RUNNING;
            }
            if (digStep(w)) {
                // A cell dug too often keeps filling back in: give it up.
                if (!task.mayTouch(current, DIG_LIMIT)) {
                    abandonCell("this keeps filling back in (falling gravel or sand)");
                    return Status.RUNNING;
                }
                // The cell is cleared: fell the rest of the tree it belonged to.
                if (wantsAir && level.getBlockState(current).isAir()) {
                    fellTree(w, level);
                }
                // A cell meant to become air is done once dug; a cell meant for a block goes on to
                // placement on a later tick once it is clear.
                if (wantsAir) { completeCell(); }
                else if (!level.getBlockState(current).isAir()) {
                    // A region protection or claim refused the break: name it once instead of retrying forever.
                    abandonCell("digging here was refused by a protection or claim");
                }
            }
            return Status.RUNNING;
        }

        if (wantsAir) {
            if (!have.isAir()) {
                // Safe zones are never cleared.
                if (SafeZones.isProtected(level, current)) { abandonCell("inside a safe zone"); return Status.RUNNING; }
                // A leftover non-solid block (grass, fluid, scaffold) is simply set to air, with
                // no drops.
                level.setBlock(current, Blocks.AIR.defaultBlockState(), 3);
            }
            completeCell();
            return Status.RUNNING;
        }

        CommandTableBlockEntity table = w.table(level);
        if (table == null) { failReason = "no Command Table"; return Status.FAILED; }
        // Someone stands where a solid block goes: push them out and wait a bounded beat; beyond that, give the
        // cell back.
        if (want.canOcclude() && blocked(level)) {
            if (++waitTicks > MATERIAL_WAIT_TICKS) deferCell(w);
            return Status.RUNNING;
        }
        if (!WorkerActions.mayPlace(w, current)) { abandonCell("building here was refused by a protection or claim"); return Status.RUNNING; }
        java.util.List<net.minecraft.world.item.Item> options = com.prisato.blueprint.Blueprint.costOptions(want);
        int count = com.prisato.blueprint.Blueprint.costCount(want);
        // Prefer an option the table already holds before auto-crafting any of them.
        net.minecraft.world.item.Item paid = null;
        // The first loop only takes what the table already holds, so no option is crafted while
        // another one is in stock.
        for (net.minecraft.world.item.Item option : options)
            if (table.useMaterials(option, count)) { paid = option; break; }
        if (paid == null) {
            for (net.minecraft.world.item.Item option : options)
                if (pay(level, table, option, count)) { paid = option; break; }
        }
        // A plan entry with no cost options is placed for free.
        if (!options.isEmpty() && paid == null) {
            return outOfMaterials(level, w, options.get(0), count, table);
        }
        // A block placed again and again without staying: refund it and give the cell up.
        if (!task.mayTouch(current, task.reachGated() ? 3 : 6)) {
            if (paid != null) table.insert(new net.minecraft.world.item.ItemStack(paid, count)); // money back
            abandonCell("this block will not stay put (something keeps removing it)");
            return Status.RUNNING;
        }
        // PLACE_FLAGS skips neighbour shape updates so the planned state is kept as written.
        level.setBlock(current, want, PLACE_FLAGS);
        level.playSound(null, current, want.getSoundType().getPlaceSound(),
            net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
        w.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        completeCell();
        cooldown = 1;
        return Status.RUNNING;
    }

    /**
     * Fell the tree this cell belongs to: its logs, then the non-persistent leaves within four steps of them,
     * collecting the drops.
     */
    private void fellTree(WorkerEntity w, ServerLevel level) {
        var tree = task.tree(current);
        if (tree == null) return; // no tree recorded for this cell
        net.minecraft.world.item.ItemStack axe = WorkerTools.best(
            net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState(), w.toolTier());
        BlockState air = Blocks.AIR.defaultBlockState();

        // Pass 1: every log of the tree. Already-broken logs drop nothing.
        java.util.Deque<BlockPos> queue = new java.util.ArrayDeque<>();
        java.util.Map<BlockPos, Integer> distance = new java.util.HashMap<>();
        for (BlockPos log : tree) {
            queue.add(log);
            distance.put(log, 0);
            BlockState s = level.getBlockState(log);
            if (s.is(BlockTags.LOGS) && WorkerActions.mayBreak(w, log) && !SafeZones.isProtected(level, log)) {
                w.collectLoot(net.minecraft.world.level.block.Block.getDrops(s, level, log, null, w, axe), log);
                // Event 2001 plays the block's break particles and sound for the removed log.
                level.levelEvent(2001, log, net.minecraft.world.level.block.Block.getId(s));
                level.setBlock(log, air, 3);
            }
        }
        // Pass 2: spread from the logs to connected natural leaves. The distance limit keeps neighbouring
        // trees out; the count caps a giant.
        java.util.List<BlockPos> leaves = new java.util.ArrayList<>();
        // The leaf search stops at 700 leaves. Any log counts as distance 0, so leaves more than
        // four steps from every log are left in place.
        while (!queue.isEmpty() && leaves.size() < 700) {
            BlockPos at = queue.poll();
            int d = distance.get(at);
            if (d >= 4) continue;
            for (var dir : net.minecraft.core.Direction.values()) {
                BlockPos n = at.relative(dir);
                if (distance.containsKey(n)) continue;
                BlockState ns = level.getBlockState(n);
                if (!isNaturalLeaf(ns)) continue;
                distance.put(n, d + 1);
                leaves.add(n);
                queue.add(n);
            }
        }
        // Remove the leaves, collecting their drops.
        for (BlockPos leaf : leaves) {
            BlockState s = level.getBlockState(leaf);
            if (s.is(BlockTags.LEAVES) && WorkerActions.mayBreak(w, leaf) && !SafeZones.isProtected(level, leaf)) {
                w.collectLoot(net.minecraft.world.level.block.Block.getDrops(s, level, leaf, null, w, axe), leaf);
                level.setBlock(leaf, air, 2);
            }
        }
        level.playSound(null, current, net.minecraft.sounds.SoundEvents.WOOD_BREAK,
            net.minecraft.sounds.SoundSource.BLOCKS, 1.4f, 0.8f);
    }

    /** One cell of a farm plot: flood a water column, clear what grows above, till, or plant. */
    private Status farm(WorkerEntity w) {
        if (!(w.level() instanceof ServerLevel level)) return Status.RUNNING;
        CommandTableBlockEntity table = w.table(level);
        if (table == null) { failReason = "no Command Table"; return Status.FAILED; }
        BlockState ground = level.getBlockState(current);
        BlockPos abovePos = current.above();
        BlockState above = level.getBlockState(abovePos);
        // A cell that may not be built on, or soil to till inside a safe zone, is closed, not
        // deferred, so it does not come back.
        if (!WorkerActions.mayPlace(w, current) || tillable(ground) && SafeZones.isProtected(level, current)) { completeCell(); return Status.RUNNING; }
        w.swing(net.minecraft.world.InteractionHand.MAIN_HAND);

        // A water column is flooded for free: nothing to clear, nothing to till, nothing to pay.
        if (task.isWaterColumn(current.getX(), current.getZ())) {
            WorkerTools.show(w, new ItemStack(net.minecraft.world.item.Items.WATER_BUCKET)); // the bucket is only an image
            level.setBlock(current, Blocks.WATER.defaultBlockState(), 3);
            level.playSound(null, current, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
            completeCell();
            cooldown = 4;
            return Status.RUNNING;
        }
        // Clear grass, flowers and the like growing on the cell before anything else.
        if (!above.isAir() && clearable(above)) {
            // If the plant above cannot be cleared, the cell is closed rather than tried again.
            if (!WorkerActions.finishBreak(w, abovePos)) completeCell(); // could not clear it: give up on it
            cooldown = 3;
            return Status.RUNNING;
        }
        if (tillable(ground)) {
            // The hoe is only shown; nothing is taken from the table.
            WorkerTools.show(w, WorkerTools.hoe(w.toolTier()));
            level.setBlock(current, Blocks.FARMLAND.defaultBlockState(), 3);
            level.playSound(null, current, net.minecraft.sounds.SoundEvents.HOE_TILL, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
            cooldown = 4;
            return Status.RUNNING;
        }
        if (ground.is(Blocks.FARMLAND) && above.isAir() && task.item() instanceof net.minecraft.world.item.BlockItem seed) {
            // The table pays for the seed.
            if (!pay(level, table, seed, 1)) return outOfMaterials(level, w, seed.getDescription().getString());
            level.setBlock(abovePos, seed.getBlock().defaultBlockState(), 3);
            level.playSound(null, abovePos, net.minecraft.sounds.SoundEvents.CROP_PLANTED, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
            completeCell(); // planting finishes the cell
            cooldown = 3;
            return Status.RUNNING;
        }
        // Nothing left to do. Clear the cell: a cell that never completes would come straight back
        // as the nearest.
        completeCell();
        return Status.RUNNING;
    }

    /** Place a chest where the plan laid it and register it as storage with the table. */
    private Status storage(WorkerEntity w) {
        if (!(w.level() instanceof ServerLevel level)) return Status.RUNNING;
        CommandTableBlockEntity table = w.table(level);
        if (table == null) { failReason = "no Command Table"; return Status.FAILED; }
        // Once the table takes no more storage, each remaining cell is closed with a reason
        // instead of being waited on.
        if (!table.canAddStorage()) { failReason = "storage limit reached"; completeCell(); return Status.RUNNING; }
        if (!WorkerActions.mayPlace(w, current)) { completeCell(); return Status.RUNNING; }
        // Someone stands in the cell: push them out and wait, but give up on the cell after a bounded time.
        if (blocked(level)) {
            // Unlike the build waits, a blocked chest cell is closed after 60 ticks, not handed
            // back.
            if (++waitTicks > MATERIAL_WAIT_TICKS) completeCell();
            return Status.RUNNING;
        }
        if (!pay(level, table, net.minecraft.world.item.Items.CHEST, 1)) return outOfMaterials(level, w, "chests");
        net.minecraft.world.level.block.state.BlockState chest = net.minecraft.world.level.block.Blocks.CHEST
            .defaultBlockState().setValue(net.minecraft.world.level.block.ChestBlock.FACING, w.getDirection().getOpposite());
        level.setBlock(current, chest, 3);
        table.registerStorage(current); // the table only stores into registered chests
        level.playSound(null, current, chest.getSoundType().getPlaceSound(),
            net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
        w.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        completeCell();
        cooldown = 4;
        return Status.RUNNING;
    }

    /** Harvest a ripe crop, replanting it from its own drops when the task asks for that. */
    private Status harvest(WorkerEntity w) {
        if (!(w.level() instanceof ServerLevel level)) return Status.RUNNING;
        BlockState s = level.getBlockState(current);
        if (isRipe(level, current)
            && WorkerActions.mayBreak(w, current) && !SafeZones.isProtected(level, current)) {
            net.minecraft.world.item.ItemStack tool = WorkerTools.hoe(w.toolTier());
            WorkerTools.show(w, tool);
            w.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            List<ItemStack> drops = new ArrayList<>(net.minecraft.world.level.block.Block.getDrops(s, level, current, null, w, tool));
            // Replanting keeps one seed from the crop's own drops instead of asking the table for it.
            boolean replant = false;
            if (task.replant() && (s.getBlock() instanceof CropBlock || s.getBlock() instanceof net.minecraft.world.level.block.NetherWartBlock)) {
                net.minecraft.world.item.Item seed = s.getBlock().asItem();
                outer:
                for (ItemStack d : drops) if (!d.isEmpty() && d.is(seed)) { d.shrink(1); replant = true; break outer; }
            }
            w.collectLoot(drops, current);
            level.levelEvent(2001, current, net.minecraft.world.level.block.Block.getId(s));
            // The replanted crop goes back at its default state, which is its youngest age.
            level.setBlock(current, replant ? s.getBlock().defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            completeCell();
            cooldown = 3;
            return Status.RUNNING;
        }
        completeCell(); // not ripe, or not allowed to break it
        return Status.RUNNING;
    }

    /** Drain one cell, or pour a water or lava source into it. */
    private Status fluid(WorkerEntity w) {
        if (!(w.level() instanceof ServerLevel level)) return Status.RUNNING;
        AreaTask.Fluid kind = task.fluid();
        BlockState s = level.getBlockState(current);
        boolean allowed = kind == AreaTask.Fluid.DRAIN ? WorkerActions.mayBreak(w, current) : WorkerActions.mayPlace(w, current);
        if (kind == AreaTask.Fluid.DRAIN && SafeZones.isProtected(level, current)) allowed = false;
        if (!allowed) { abandonCell("a protection or safe zone refused it"); return Status.RUNNING; }
        w.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        switch (kind) {
            case DRAIN -> {
                WorkerTools.show(w, new ItemStack(net.minecraft.world.item.Items.BUCKET));
                if (!s.getFluidState().isEmpty()) {
                    if (s.hasProperty(BlockStateProperties.WATERLOGGED)) // waterlogged blocks just lose their water
                        level.setBlock(current, s.setValue(BlockStateProperties.WATERLOGGED, false), 3);
                    else level.setBlock(current, Blocks.AIR.defaultBlockState(), 3);
                    level.playSound(null, current, net.minecraft.sounds.SoundEvents.BUCKET_FILL, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                }
            }
            // Pouring places a source block directly; the bucket is only shown.
            case WATER -> {
                WorkerTools.show(w, new ItemStack(net.minecraft.world.item.Items.WATER_BUCKET));
                level.setBlock(current, Blocks.WATER.defaultBlockState(), 3);
                level.playSound(null, current, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
            }
            case LAVA -> {
                WorkerTools.show(w, new ItemStack(net.minecraft.world.item.Items.LAVA_BUCKET));
                level.setBlock(current, Blocks.LAVA.defaultBlockState(), 3);
                level.playSound(null, current, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY_LAVA, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
            }
        }
        completeCell();
        cooldown = 2;
        return Status.RUNNING;
    }
}
