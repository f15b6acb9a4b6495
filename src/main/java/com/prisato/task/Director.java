package com.prisato.task;

import com.prisato.Config;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.blueprint.Blueprint;
import com.prisato.craft.AutoCraft;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.MoveToOrder;
import com.prisato.entity.order.WorkPartOrder;
import com.prisato.entity.order.WorkSiteReservations;
import com.prisato.util.Perf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class Director {
    static void clear() { SHORT.clear(); DangerMap.clear(); Garrison.clear(); Fishing.clear(); WorkSiteReservations.clear(); }

    private Director() {}

    static final long LEASE_TICKS = 200L;
    private static final long STALL_TICKS = 900L;
    private static final long STARVED_TICKS = 600L;
    // Job-choice cost terms; the lowest total cost wins. Priority dominates.
    private static final double PRIORITY_COST = 400.0; // per priority step
    private static final double CROWD_COST = 36.0;    // per worker a job is over/under its fair share
    private static final double STICKY_JOB = 90.0; // bonus for this worker's last job
    private static final double STICKY_KIND = 20.0; // + up to 25 more scaled by its experience
    private static final double AGING_PER_SECOND = 4.0; // bonus per second a job has waited
    private static final double AGING_MAX = 120.0; // cap on the waiting bonus, well below one priority step
    // Cost per point of projected combat danger at a job, danger capped at two points.
    private static final double DANGER_COST = 220.0;

    // Per command table: zone kinds whose items were found missing in the last
    // assignment pass.
    private static final Map<BlockPos, EnumSet<AutoZone.Kind>> SHORT = new HashMap<>();
    private static final double SHORTAGE_PULL = 120.0;
    static void run(ServerLevel level, CommandTableBlockEntity table, List<AreaTask> tasks, long now) {
        long sample = Perf.start();
        try { pass(level, table, tasks, now); } finally { Perf.stop("job assignment", sample); }
    }

    private static void pass(ServerLevel level, CommandTableBlockEntity table, List<AreaTask> tasks, long now) {
        McWorld world = new McWorld(level);
        refresh(tasks, world, now);
        Garrison.tick(level, table, now);
        Fishing.tick(level, table, now);

        List<WorkerEntity> idle = new ArrayList<>();
        Map<AreaTask, Integer> load = new IdentityHashMap<>();
        // Split workers into idle ones and a count of busy workers per job.
        for (WorkerEntity w : table.loadedWorkers(level)) {
            if (w.isAvailable()) idle.add(w);
            else if (w.currentJob() != null) load.merge(w.currentJob(), 1, Integer::sum);
        }
        // Hungry guards may claim idle workers before jobs are handed out.
        if (!idle.isEmpty() && AutoManager.guardsHungry(table)) {
            AutoManager.claimForGuards(level, table, now, idle);
        }

        Set<AreaTask> dry = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<AreaTask> fed = Collections.newSetFromMap(new IdentityHashMap<>());
        List<AreaTask> open = new ArrayList<>();
        for (AreaTask t : tasks) if (t.hasParts(now)) open.add(t);
        // Most important work first; ties ordered by id.
        open.sort(Comparator.comparingInt(AreaTask::priority).thenComparingInt(AreaTask::id));

        Map<AreaTask, Double> share = fairShares(open, load, idle.size());
        for (AreaTask t : open) t.setFairShare(share.getOrDefault(t, 0.0));
        if (idle.isEmpty()) {
            // Nobody idle: let overstaffed jobs release workers to understaffed ones.
            rebalance(open, load, share);
            callOffDead(tasks, now, dry, fed);
            return;
        }

        // Jobs in zones whose kind produces missing materials get a pull bonus.
        Set<AreaTask> wanted = Collections.newSetFromMap(new IdentityHashMap<>());
        EnumSet<AutoZone.Kind> shortKinds = SHORT.get(table.getBlockPos());
        if (shortKinds != null) for (AutoZone z : table.zones())
            if (shortKinds.contains(z.kind()))
                for (AreaTask t : open) if (t.id() == z.taskId()) wanted.add(t);

        // Workers closest to any open job choose first.
        if (open.size() > 0 && idle.size() > 1) {
            Map<WorkerEntity, Double> nearest = new IdentityHashMap<>();
            for (WorkerEntity w : idle) {
                double best = Double.MAX_VALUE;
                for (AreaTask t : open) best = Math.min(best, t.distanceTo(w.position()));
                nearest.put(w, best);
            }
            // Sorting by distance to the nearest open job lets close workers claim jobs before far
            // ones raise their load.
            idle.sort(Comparator.comparingDouble(nearest::get));
        }
        // Danger around the table; ignored when there is none.
        Danger danger = DangerMap.of(table.getLevel(), table.getBlockPos());
        // A map with no danger anywhere is dropped so the per-job danger lookup is skipped.
        if (danger != null && !danger.any()) danger = null;
        // Craftability is cached per item for the pass; unobtainable items are
        // collected as shortages.
        Map<Item, Boolean> canMake = new HashMap<>();
        Set<Item> missing = new HashSet<>();
        boolean fishingAsked = false;
        Fishing.Crew crew = null;
        for (WorkerEntity w : idle) {
            boolean placed = false;
            // A job without an assignable part is dropped from `open` and the
            // worker tries the next best one.
            while (!open.isEmpty() && !placed) {
                AreaTask t = choose(w, open, load, share, wanted, now, danger);
                // Only hand out parts that have a spot to stand on while working.
                Predicate<BlockPos> reach = c -> Standing.find(world, t, c, c, WorkPartOrder.standsAbove(t, c)) != null;
                List<BlockPos> part = t.nextPart(w.position(), now, reach, affordable(level, table, t, canMake, missing));
                if (part != null && !part.isEmpty()) {
                    w.setOrder(new WorkPartOrder(t, part, now));
                    w.rememberJob(t);
                    load.merge(t, 1, Integer::sum);
                    fed.add(t);
                    placed = true;
                } else {
                    // Nothing to hand out right now; skip this job for the rest of the pass.
                    open.remove(t);
                    dry.add(t);
                }
            }
            if (placed) continue;
            // No job for this worker: try fishing, asking for the crew only once per pass.
            if (!fishingAsked) {
                fishingAsked = true;
                // The crew is fetched lazily so a pass where every worker finds a job never asks
                // for one.
                crew = Fishing.crew(level, table, now);
            }
            if (crew != null && crew.tryAssign(w)) continue;
            // Otherwise keep out of the way of pending work.
            stepAside(level, w, tasks, table.getBlockPos());
        }
        rememberShortages(table, missing);
        callOffDead(tasks, now, dry, fed);
    }

    /** Understaffed jobs (well below their fair share) pull workers from jobs of
     *  equal or lower importance that are at least 1.5 workers over their share
     *  and have no release pending: one release per crowded job, at most one per
     *  needy job. */
    private static void rebalance(List<AreaTask> open, Map<AreaTask, Integer> load,
                                  Map<AreaTask, Double> share) {
        List<AreaTask> needy = new ArrayList<>();
        // A job counts as needy when it is more than 0.7 workers below its share; a share of 2.0
        // with one worker on it qualifies, a share of 1.6 with one worker does not.
        for (AreaTask t : open) if (load.getOrDefault(t, 0) < share.getOrDefault(t, 0.0) - 0.7) needy.add(t);
        if (needy.isEmpty()) return;
        int top = Integer.MAX_VALUE;
        for (AreaTask t : needy) top = Math.min(top, t.priority());
        List<AreaTask> over = new ArrayList<>(open);
        over.removeAll(needy);
        int min = top;
        // Only jobs of the needy jobs' best priority number or higher may give up a worker, so a
        // more important job is never robbed for a less important one.
        over.removeIf(t -> t.priority() < min || load.getOrDefault(t, 0) - share.getOrDefault(t, 0.0) < 1.5 || t.pendingReleases() > 0);
        // Most overstaffed first.
        over.sort(Comparator.comparingDouble(t -> -(load.getOrDefault(t, 0) - share.getOrDefault(t, 0.0))));
        // Pairs the i-th most crowded job with one needy job; extra needy or crowded jobs go
        // unserved this pass.
        for (int i = 0; i < Math.min(needy.size(), over.size()); i++) over.get(i).requestRelease(1);
    }

    /// After an assignment pass: remember which zone kinds produce the missing
    /// items, so the next pass can pull idlers toward those zones.
    private static void rememberShortages(CommandTableBlockEntity table, java.util.Set<Item> missing) {
        if (missing.isEmpty()) { SHORT.remove(table.getBlockPos()); return; }
        EnumSet<AutoZone.Kind> kinds = EnumSet.noneOf(AutoZone.Kind.class);
        // Items that no zone kind produces are dropped, and the table's entry is removed if none
        // remain.
        for (Item it : missing) { AutoZone.Kind k = producedBy(it); if (k != null) kinds.add(k); }
        if (kinds.isEmpty()) SHORT.remove(table.getBlockPos()); else SHORT.put(table.getBlockPos(), kinds);
    }

    static AutoZone.Kind producedBy(Item item) {
        String p = BuiltInRegistries.ITEM.getKey(item).getPath();
        // Checks run farm, then mine, then forest, so a name matching several, like a stone brick
        // or an iron door, goes to the first that matches.
        if (p.contains("wheat") || p.contains("carrot") || p.contains("potato") || p.contains("beetroot") || p.contains("seeds") || p.contains("melon") || p.contains("pumpkin") || p.equals("bread")) return AutoZone.Kind.FARM;
        if (p.contains("stone") || p.contains("cobble") || p.contains("deepslate") || p.contains("brick") || p.contains("andesite") || p.contains("diorite") || p.contains("granite") || p.contains("coal") || p.contains("iron") || p.contains("gold") || p.contains("copper") || p.contains("redstone") || p.contains("lapis") || p.contains("diamond") || p.contains("ore")) return AutoZone.Kind.MINE;
        if (p.contains("log") || p.contains("plank") || p.contains("wood") || p.contains("fence") || p.contains("stick") || p.contains("sapling") || p.contains("door") || p.contains("oak") || p.contains("spruce") || p.contains("birch") || p.contains("jungle") || p.contains("acacia") || p.contains("mangrove") || p.contains("cherry") || p.contains("bamboo")) return AutoZone.Kind.FOREST;
        return null;
    }

    // --- Matching & balancing ------------------------------------------------------

    private static void refresh(List<AreaTask> tasks, McWorld world, long now) {
        for (AreaTask t : tasks) {
            t.expireLeases(now, LEASE_TICKS);
            if (t.stalled(now, STALL_TICKS)) t.releaseAll(now);
            if (t.corridor() != null && t.entrance() != null) {
                // Rebuild the walkable mine network when stale; large networks
                // are refreshed less often.
                if (t.networkStale(now, t.corridor().size() > 15000 ? 60L : 20L)) {
                    long sample = Perf.start();
                    t.setCorridor(MineNetwork.walkable(world, t.entrance(), 3, t.networkMin(), t.networkMax(), 40000), now);
                    Perf.stop("mine network", sample);
                }
            }
        }
    }

    /** Splits all workers (idle plus busy on open jobs) across the open jobs,
     *  weighted by the square root of each job's remaining work. */
    private static Map<AreaTask, Double> fairShares(List<AreaTask> open, Map<AreaTask, Integer> load, int idle) {
        int staff = idle;
        for (AreaTask t : open) staff += load.getOrDefault(t, 0);
        Map<AreaTask, Double> w = new IdentityHashMap<>();
        double total = 0;
        for (AreaTask t : open) {
            // Sqrt keeps big jobs from taking almost the whole crew.
            double v = Math.sqrt(Math.min(4000, Math.max(1, t.remaining())));
            w.put(t, v);
            total += v;
        }
        Map<AreaTask, Double> share = new IdentityHashMap<>();
        // With no open jobs the loop never runs; otherwise every weight is at least 1, so the
        // whole-staff branch is not reached in practice.
        for (AreaTask t : open) share.put(t, total <= 0 ? staff : staff * w.get(t) / total);
        return share;
    }

    private static AreaTask choose(WorkerEntity worker, List<AreaTask> open, Map<AreaTask, Integer> load,
                                   Map<AreaTask, Double> share, Set<AreaTask> wanted, long now) {
        return choose(worker, open, load, share, wanted, now, null);
    }

    private static AreaTask choose(WorkerEntity worker, List<AreaTask> open, Map<AreaTask, Integer> load,
                           Map<AreaTask, Double> share, Set<AreaTask> wanted, long now,
                           Danger danger) {
        AreaTask best = null, fallback = null;
        double bestCost = Double.MAX_VALUE, fallbackCost = Double.MAX_VALUE;
        for (AreaTask t : open) {
            // Crowding is clamped to -60..200, so an empty job gains at most 60 and a badly
            // overstaffed one loses at most 200, both under one priority step of 400.
            double crowd = Math.max(-60.0, Math.min(200.0,
                    (load.getOrDefault(t, 0) - share.getOrDefault(t, 1.0)) * CROWD_COST));
            double stick = 0;
            if (t.id() == worker.lastJobId()) stick = STICKY_JOB;
            else if (t.type() == worker.lastJobType()) stick = STICKY_KIND + Math.min(25.0, worker.experience(t.type()) / 3.0);
            // Waiting ticks become seconds at 20 per second; 600 ticks gives 30 seconds times 4 =
            // 120, the cap.
            double age = Math.min(AGING_MAX, t.waitedFor(now) / 20.0 * AGING_PER_SECOND);
            // Jobs producing missing materials attract idlers.
            double pull = wanted.contains(t) ? SHORTAGE_PULL : 0;
            // Projected danger at the job's center adds cost.
            double risk = 0;
            if (danger != null) {
                Vec3 center = Vec3.atCenterOf(t.min()).add(Vec3.atCenterOf(t.max())).scale(0.5);
                risk = Math.min(2.0, danger.at(center, now)) * DANGER_COST;
            }
            // Distance adds one cost point per block, so a priority step outweighs 400 blocks of
            // travel.
            double cost = t.priority() * PRIORITY_COST + crowd + t.distanceTo(worker.position()) + climbCost(worker, t) + risk - stick - age - pull;
            // Jobs this worker currently avoids are only a fallback.
            if (worker.avoidsJob(t.id(), now)) {
                if (cost < fallbackCost) { fallbackCost = cost; fallback = t; }
            } else if (cost < bestCost) { bestCost = cost; best = t; }
        }
        return best != null ? best : fallback;
    }

    /** 3 cost points per block the worker stands outside the task's vertical range, 0 inside it. */
    private static double climbCost(WorkerEntity worker, AreaTask t) {
        double feet = worker.getY();
        double bandLow = t.min().getY();
        double bandHigh = t.max().getY() + 1;
        // The band's top is one above max Y so a worker standing on the top layer pays nothing.
        double floors = feet < bandLow ? bandLow - feet
                : feet > bandHigh ? feet - bandHigh : 0;
        return floors * 3.0;
    }

    /** Affordability gate for buildables; returns null (no gating) when the table
     *  provides materials for free or the task is not a build, blueprint or
     *  storage task. For builds it's the task's one item; for blueprints it's the
     *  accepted material the table holds most of. An item is affordable when in
     *  stock or, with auto-craft on, craftable. canMake memoizes the result per
     *  item for the whole assignment pass; unaffordable items go into missing. */
    private static java.util.function.Predicate<BlockPos> affordable(ServerLevel level, CommandTableBlockEntity table, AreaTask t,
            Map<Item, Boolean> canMake, Set<Item> missing) {
        AreaTask.Type type = t.type();
        if (table.freeMaterials() || (type != AreaTask.Type.BUILD && type != AreaTask.Type.BLUEPRINT && type != AreaTask.Type.STORAGE)) return null;
        return c -> {
            Item need;
            if (type == AreaTask.Type.BLUEPRINT) {
                BlockState want = t.planned(c);
                if (want == null || want.isAir()) return true;
                List<Item> options = Blueprint.costOptions(want);
                if (options.isEmpty()) return true;
                need = options.get(0);
                // Picks the option the table holds most of; ties keep the earlier option.
                for (Item o : options) if (table.count(o) > table.count(need)) need = o;
            } else {
                need = t.item();
                if (need == null) return true;
            }
            // The answer is cached per item for this pass, so a later part needing the same item
            // reuses it even if stock changes meanwhile.
            boolean ok = canMake.computeIfAbsent(need, i -> table.count(i) >= 1
                    || Config.AUTO_CRAFT.get()
                    && AutoCraft.canCover(level, table.totals(), Map.of(i, 1)));
            // Every refused part records its item, so one missing item may be added many times;
            // the set keeps it once.
            if (!ok) missing.add(need);
            return ok;
        };
    }

    private static void callOffDead(List<AreaTask> tasks, long now, Set<AreaTask> dry, Set<AreaTask> fed) {
        for (AreaTask t : tasks) {
            // Tasks of priority 0 without reach gating are never called off here.
            if (!t.reachGated() && t.priority() == 0) continue;
            // A task only counts as unworkable when nobody holds a lease on it,
            // nobody was given a part this pass, and no part could be handed out.
            boolean unworkable = t.leaseCount() == 0 && !fed.contains(t)
                    && (dry.contains(t) || (t.hasOpenWork() && !t.hasParts(now)));
            if (t.starved(now, STARVED_TICKS, unworkable)) t.cancelStarved();
        }
    }

    private static boolean inTheWay(List<AreaTask> tasks, BlockPos c) {
        for (AreaTask t : tasks) {
            if (t.isPendingFill(c) || t.isPendingFill(c.above())) return true;
        }
        return false;
    }

    /** Whether the cell or the one below it lies in some task's walkable corridor. */
    private static boolean inCorridor(List<AreaTask> tasks, BlockPos c) {
        for (AreaTask t : tasks) {
            Set<BlockPos> corridor = t.corridor();
            if (corridor != null && (corridor.contains(c) || corridor.contains(c.below()))) return true;
        }
        return false;
    }

    /** An idle worker standing where some task still has to fill moves to the
     *  nearest free standing spot within 6 blocks, or home if there is none.
     *  A worker idle for a while inside a corridor also goes home. */
    private static void stepAside(ServerLevel level, WorkerEntity worker, List<AreaTask> tasks, BlockPos home) {
        BlockPos at = worker.blockPosition();
        if (!inTheWay(tasks, at)) {
            if (worker.idleFor() >= 200 && inCorridor(tasks, at)) goHome(worker, home);
            return;
        }
        BlockPos best = null;
        for (int r = 1; r <= 6 && best == null; r++)
            for (int dx = -r; dx <= r && best == null; dx++)
                for (int dz = -r; dz <= r && best == null; dz++) {
                    // Ring by Chebyshev distance.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Tries the worker's own level first, then one lower.
                    for (int dy = 0; dy >= -1 && best == null; dy--) {
                        BlockPos c = at.offset(dx, dy, dz);
                        if (!inTheWay(tasks, c) && WorkerActions.passable(level, c)
                                && WorkerActions.passable(level, c.above()) && WorkerActions.hasFloor(level, c.below()))
                            best = c;
                    }
                }
        if (best != null) worker.setOrder(new MoveToOrder(Vec3.atBottomCenterOf(best), 1.0));
        else goHome(worker, home);
    }

    private static void goHome(WorkerEntity worker, BlockPos home) {
        // Spread workers over a 5x5 pad above the table, by id.
        BlockPos h = home.offset(worker.getId() % 5 - 2, 1, worker.getId() / 5 % 5 - 2);
        worker.setOrder(new MoveToOrder(Vec3.atBottomCenterOf(h), 1.5));
    }
}
