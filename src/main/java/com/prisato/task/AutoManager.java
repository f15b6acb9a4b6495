package com.prisato.task;

import com.mojang.logging.LogUtils;
import com.prisato.Config;
import com.prisato.RtsTickets;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.combat.CombatDirector;
import com.prisato.combat.GuardPlan;
import com.prisato.combat.Squad;
import com.prisato.combat.Workforce;
import com.prisato.craft.AutoCraft;
import com.prisato.craft.PlaceableItems;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;
import com.prisato.entity.order.AttackMoveOrder;
import com.prisato.entity.order.WorkPartOrder;
import com.prisato.util.Alerts;
import com.prisato.util.Perf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Runs a command table's automatic zones: farming, forestry, mining with
 * separate lighting passes, and guard posts. Jobs are ordinary
 * {@link AreaTask}s added to the table's task list.
 */
public final class AutoManager {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /** Most torches placed by one lighting pass. */
    private static final int MAX_TORCH_BATCH = 6;
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Clears the director's state and the per-table guard caches. */
    public static void clearStatics() { Director.clear(); HUNGRY.clear(); NEXT_GUARDS.clear(); TOO_MANY_SINCE.clear(); }

    private AutoManager() {}

    /** One automation pass, timed under "zones". */
    public static void tick(ServerLevel level, CommandTableBlockEntity table, long now) {
        long started = Perf.start();
        try {
            tickZones(level, table, now);
        } finally {
            Perf.stop("zones", started);
        }
    }

    private static void tickZones(ServerLevel level, CommandTableBlockEntity table, long now) {
        if (table.workPaused()) return; // paused: no zone work at all
        guards(level, table, now, null, false);

        for (AutoZone zone : table.zones()) {
            if (!zone.enabled()) continue;
            // Fish zones only get their chunks kept loaded. The next line skips them before any
            // other planning, and guard zones are handled by guards() instead.
            if (zone.kind() == AutoZone.Kind.FISH) keepLoaded(level, zone);
            if (zone.kind() == AutoZone.Kind.GUARD || zone.kind() == AutoZone.Kind.FISH) continue;
            keepLoaded(level, zone);
            // Mine zones get a separate lighting job, one at a time per zone.
            BlockPos centre = new BlockPos((zone.min().getX() + zone.max().getX()) / 2, zone.min().getY(),
                    (zone.min().getZ() + zone.max().getZ()) / 2);
            // A job is planned only when the centre and both corners are loaded. This is sampled
            // at the zone's base height, not across the whole box.
            boolean loaded = level.hasChunkAt(centre) && level.hasChunkAt(zone.min()) && level.hasChunkAt(zone.max());
            // Lighting is independent of the main job. It runs when the last lighting job has
            // finished or none was ever queued, and it is rate-limited by nextTorch.
            if (zone.kind() == AutoZone.Kind.MINE && loaded && now >= zone.nextTorch()
                    && (zone.sideTaskId() < 0 || !table.tasks().isActive(zone.sideTaskId()))) {
                zone.setNextTorch(now + 200L); // next lighting check, whether or not a job comes of this one
                AreaTask lights = torchJob(level, table, zone);
                if (lights != null) {
                    lights.setPriority(1);
                    table.tasks().add(lights);
                    zone.setSideTaskId(lights.id());
                }
            }
            if (now < zone.nextRun()) continue;

            AreaTask last = zone.lastJob();
            // A finished job's touches and skipped cells are copied into the zone before it is
            // dropped, so the next plan can reuse and avoid them. Once lastJob is cleared this
            // happens only once per job.
            if (last != null && last.isComplete()) {
                // Fold the finished job's results into the zone.
                zone.workTouches().putAll(last.touches());
                zone.ignoreMore(last.overWorked(), now);
                zone.ignoreMore(last.laneCells(), now);
                if (last.leftover() != null) zone.ignoreMore(last.leftover(), now);
                zone.setLastJob(null);
            }

            // This is checked after folding results, so a completed job's data is kept even though
            // the running-job check then lets a new plan happen.
            if (zone.taskId() >= 0 && table.tasks().isActive(zone.taskId())) {
                zone.setStatus(1);
                continue; // a job is still running
            }
            if (!loaded) {
                zone.setStatus(4);
                zone.setNextRun(now + 200L); // chunks not loaded yet
                continue;
            }
            zone.setStatus(2);
            AreaTask job;
            try {
                job = switch (zone.kind()) {
                    case FARM -> farm(level, table, zone);
                    case FOREST -> forest(level, table, zone);
                    case MINE -> mine(level, table, zone);
                    case GUARD, FISH -> null;
                };
            } catch (RuntimeException e) {
                // A degenerate zone must not kill the server tick.
                LOGGER.warn("RTS Colony: could not plan {} zone {}", zone.kind(), zone.id(), e);
                zone.setStatus(5);
                zone.setNextRun(now + 600L);
                continue;
            }
            if (job != null) {
                zone.setStatus(1);
                job.setPriority(1);
                zone.setLastJob(job);
                table.tasks().add(job);
                zone.setTaskId(job.id());
                zone.setNextRun(now + 20L); // give workers a beat to claim before re-planning
            } else {
                zone.setTaskId(-1);
                // Back-off when there is nothing to do: farms 200 ticks, forests 400, mines 600.
                zone.setNextRun(now + (zone.kind() == AutoZone.Kind.FARM ? 200 : zone.kind() == AutoZone.Kind.FOREST ? 400 : 600));
            }
        }
    }

    /** Key of a zone's guard post; the table position keeps tables apart. */
    private static String postKey(CommandTableBlockEntity table, AutoZone zone) {
        return table.getBlockPos().asLong() + "#" + zone.id();
    }

    /** Tables whose guard posts were short of workers on the last pass. */
    private static final java.util.Set<Long> HUNGRY = new java.util.HashSet<>();

    private static final java.util.Map<Long, Long> NEXT_GUARDS = new java.util.HashMap<>();
    /** When a post first read over target, so surplus is only cut after a delay. */
    private static final java.util.Map<String, Long> TOO_MANY_SINCE = new java.util.HashMap<>();

    /** Whether this table's guard posts were short on the last pass. */
    static boolean guardsHungry(CommandTableBlockEntity table) {
        return HUNGRY.contains(table.getBlockPos().asLong());
    }

    /** Forced guard pass that draws only from the given idle workers and
     *  removes the ones it takes from that list. */
    static void claimForGuards(ServerLevel level, CommandTableBlockEntity table, long now,
                               java.util.List<com.prisato.entity.WorkerEntity> idle) {
        guards(level, table, now, idle, true);
    }

    private static void guards(ServerLevel level, CommandTableBlockEntity table, long now,
                               java.util.List<com.prisato.entity.WorkerEntity> idle, boolean force) {
        long tableKey = table.getBlockPos().asLong();
        // Normal passes run at most once every 20 ticks per table. A forced pass from
        // claimForGuards ignores the timer but still pushes the next run back.
        if (!force && now < NEXT_GUARDS.getOrDefault(tableKey, 0L)) return;
        NEXT_GUARDS.put(tableKey, now + 20L);

        java.util.List<AutoZone> zones = new java.util.ArrayList<>();
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (AutoZone zone : table.zones()) {
            if (zone.kind() == AutoZone.Kind.GUARD && zone.enabled()) { zones.add(zone); keys.add(postKey(table, zone)); }
        }
        // Posts for zones that were removed or disabled are released, and their over-target timers
        // are dropped. Keys are prefixed with the table position, so other tables' posts are left
        // alone.
        CombatDirector.releaseExcept(tableKey + "#", keys, level);
        TOO_MANY_SINCE.keySet().removeIf(k -> k.startsWith(tableKey + "#") && !keys.contains(k));
        if (zones.isEmpty()) { HUNGRY.remove(tableKey); return; }

        // Targets come first, against the whole colony: with a shortfall the
        // split is only decidable with every post's demand in hand.
        java.util.List<WorkerEntity> workers = table.loadedWorkers(level);
        // The pool counts every worker that could serve, including ones busy on other jobs.
        // Workers that are recovering, held, or escorting are left out.
        int pool = 0;
        for (WorkerEntity w : workers) {
            if (w.isRecovering() || w.isHeld()) continue;
            // Workers on an escort are not counted.
            if (w.currentOrder() instanceof AttackMoveOrder o && o.squad().escortOf() != null) continue;
            pool++;
        }
        java.util.List<Workforce.Demand> demands = new java.util.ArrayList<>();
        int[] wanted = new int[zones.size()];
        for (int i = 0; i < zones.size(); i++) {
            AutoZone zone = zones.get(i);
            GuardPlan.Settings settings = GuardPlan.decode(zone.style());
            wanted[i] = GuardPlan.crew(zone.max().getX() - zone.min().getX() + 1,
                    zone.max().getZ() - zone.min().getZ() + 1, settings);
            // A Demand is flagged when the zone's style sets an explicit crew size.
            // Workforce.allocate then splits the pool across all posts at once, so one post cannot
            // starve the rest.
            demands.add(new Workforce.Demand(wanted[i], settings.crew() != 0));
        }
        int[] target = Workforce.allocate(pool, demands);

        java.util.List<WorkerEntity> free = new java.util.ArrayList<>();
        // For a forced pass only the given idle list is drawn from. Otherwise any available worker
        // that has not just failed a combat order can be drafted.
        for (WorkerEntity w : (idle != null ? idle : workers)) {
            if (w.isAvailable() && !CombatDirector.recentlyFailed(w.getUUID(), now)) free.add(w);
        }
        int missing = 0;
        for (int i = 0; i < zones.size(); i++) {
            AutoZone zone = zones.get(i);
            String key = postKey(table, zone);
            Squad post = CombatDirector.post(key);
            if (post == null) {
                post = CombatDirector.newPost(key, level,
                        zone.min().getX(), zone.min().getZ(), zone.max().getX() + 1.0, zone.max().getZ() + 1.0,
                        zone.min().getY(), GuardPlan.decode(zone.style()));
            }
            int have = post.size();
            if (have > target[i]) {
                // The first reading over target starts the timer, and it is not reset while the
                // post stays over. That gives 100 ticks of grace so a briefly lower target does
                // not churn the roster.
                long since = TOO_MANY_SINCE.computeIfAbsent(key, k -> now);
                if (now - since >= 100) { // 5s over target, then the surplus is dismissed
                    java.util.List<java.util.UUID> ids = new java.util.ArrayList<>(post.memberIds());
                    // Members are dismissed from the end of the id list down to the target count,
                    // so the earliest-listed members stay.
                    for (int k = ids.size() - 1; k >= target[i] && k >= 0; k--) {
                        CombatDirector.dismiss(post, ids.get(k), level);
                    }
                    TOO_MANY_SINCE.remove(key);
                    have = post.size();
                }
            } else {
                TOO_MANY_SINCE.remove(key);
                if (have < target[i]) {
                    Vec3 centre = new Vec3((zone.min().getX() + zone.max().getX() + 1) / 2.0, zone.min().getY(),
                            (zone.min().getZ() + zone.max().getZ() + 1) / 2.0);
                    // Free workers are sorted by distance to the zone's centre, so each post takes
                    // the closest ones. Workers given to an earlier post in this loop have already
                    // been removed from the list.
                    free.sort(java.util.Comparator.comparingDouble(w -> w.distanceToSqr(centre)));
                    java.util.List<WorkerEntity> take = new java.util.ArrayList<>(
                            free.subList(0, Math.min(target[i] - have, free.size())));
                    free.removeAll(take);
                    CombatDirector.reinforce(post, take);
                    if (idle != null) idle.removeAll(take); // the same pass must not hand them out twice
                    have += take.size();
                }
            }
            missing += Math.max(0, target[i] - have);
            int before = zone.status();
            // Status 6 means the post has its full wanted crew, 7 means it is partly staffed, and
            // 8 means it is empty. This is measured against wanted, not the allocated target.
            int status = have >= wanted[i] ? 6 : have > 0 ? 7 : 8;
            zone.setStatus(status);
            // An alert is sent only when the status changes into a shortage. Alerts also coalesces
            // on the key for 2400 ticks.
            if (status >= 7 && before != status && table.getOwner() != null) {
                // Edge-triggered and coalesced: one line per shortage, not one per tick.
                String label = zone.name().isEmpty() ? "Guard zone " + zone.id() : zone.name();
                Alerts.tell(level, table.getOwner(), "short" + tableKey + "#" + zone.id(), 2400,
                        label + " has " + have + " of " + wanted[i] + " guards: not enough free workers.");
            }
        }
        // When there is a shortfall the table is marked hungry, and running jobs are asked to free
        // workers for the next pass.
        if (missing > 0) {
            HUNGRY.add(tableKey);
            askForGuards(table, missing);
        } else {
            HUNGRY.remove(tableKey);
        }
    }

    /** Asks up to {@code missing} running jobs, largest crew first, to release
     *  one worker each. */
    private static void askForGuards(CommandTableBlockEntity table, int missing) {
        java.util.List<AreaTask> jobs = new java.util.ArrayList<>();
        for (AreaTask task : table.tasks().tasks()) {
            // Only priority-1 jobs with a crew that have no release already pending are asked, so
            // a job is never asked twice before it responds.
            if (task.priority() >= 1 && task.crew() > 0
                    && task.pendingReleases() == 0 && !task.isComplete()) jobs.add(task);
        }
        // Largest crews first.
        jobs.sort(java.util.Comparator.comparingInt(AreaTask::crew).reversed());
        for (int i = 0; i < Math.min(missing, jobs.size()); i++) {
            jobs.get(i).requestRelease(1);
        }
    }

    private static void keepLoaded(ServerLevel level, AutoZone zone) {
        java.util.Set<Long> chunks = new java.util.HashSet<>();
        // Step through the zone in 16-block strides and clamp each sample to the zone's max, so
        // every chunk the zone overlaps is counted once, up to 64 chunks. Example: min x 10, max x
        // 40 samples 10, 26 and 40, which is chunks 0, 1 and 2.
        for (int x = zone.min().getX(); x <= zone.max().getX() + 15 && chunks.size() < 64; x += 16) {
            for (int z = zone.min().getZ(); z <= zone.max().getZ() + 15 && chunks.size() < 64; z += 16) {
                chunks.add(ChunkPos.asLong(Math.min(x, zone.max().getX()) >> 4, Math.min(z, zone.max().getZ()) >> 4));
            }
        }
        for (long c : chunks) {
            ChunkPos pos = new ChunkPos(c);
            // Each chunk a zone touches gets a region ticket of radius 2 on every pass, so the
            // zone's chunks stay loaded while the zone is enabled and keeps being ticked.
            level.getChunkSource().addRegionTicket(RtsTickets.WORK, pos, 2, pos);
        }
    }

    private static boolean hasWork(ServerLevel level, AreaTask job) {
        WorkPartOrder probe = WorkPartOrder.probe(job);
        return job.anyMatching(p -> probe.needsWorkAt(level, p));
    }

    private static Item mostCommon(CommandTableBlockEntity table, java.util.function.Predicate<Item> wanted) {
        Item best = null;
        int bestCount = 0;
        for (java.util.Map.Entry<Item, Integer> e : table.totals().entrySet()) {
            if (wanted.test(e.getKey()) && e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    private static AreaTask farm(ServerLevel level, CommandTableBlockEntity table, AutoZone zone) {
        BlockPos a = zone.min();
        BlockPos b = new BlockPos(zone.max().getX(), zone.min().getY(), zone.max().getZ());
        // Harvest first; plant only when there is nothing left to harvest.
        AreaTask harvest = AreaTask.box(table.tasks().nextId(), AreaTask.Type.HARVEST, AreaTask.Shape.SQUARES,
                null, true, a.above(), b.above());
        // A plot with ripe crops above the farmland always yields a harvest job. Planting is
        // planned only once nothing needs harvesting.
        if (hasWork(level, harvest)) return harvest;
        // The zone's chosen crop is used only while at least one is in stock. Otherwise the most
        // plentiful seed is used.
        Item seed = (zone.crop() != null && table.hasMaterials(zone.crop(), 1)) ? zone.crop() : null;
        if (seed == null) seed = mostCommon(table, PlaceableItems::isSeed);
        // With free materials, fall back to wheat seeds.
        if (seed == null && table.freeMaterials()) seed = Items.WHEAT_SEEDS;
        if (seed == null) {
            zone.setStatus(3); // no seeds
            return null;
        }
        AreaTask plant = AreaTask.box(table.tasks().nextId(), AreaTask.Type.FARM, AreaTask.Shape.SQUARES, seed, false,
                a, b);
        return hasWork(level, plant) ? plant : null;
    }

    private static AreaTask forest(ServerLevel level, CommandTableBlockEntity table, AutoZone zone) {
        // Find tree bases (a log with no log below); no new column is started
        // once 40 trees are found.
        java.util.List<java.util.Set<BlockPos>> trees = new java.util.ArrayList<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        net.minecraft.core.BlockPos.MutableBlockPos at = new net.minecraft.core.BlockPos.MutableBlockPos();
        // The cap of 40 is checked only at each new x column, so a single column can push the
        // count past 40.
        for (int x = zone.min().getX(); x <= zone.max().getX() && trees.size() < 40; x++) {
            for (int z = zone.min().getZ(); z <= zone.max().getZ(); z++) {
                for (int y = zone.min().getY(); y <= zone.max().getY(); y++) {
                    at.set(x, y, z);
                    // A tree base is a log with no log under it that no earlier tree already
                    // claimed.
                    if (!level.getBlockState(at).is(BlockTags.LOGS)
                            || level.getBlockState(at.below()).is(BlockTags.LOGS) || seen.contains(at)) continue;
                    java.util.Set<BlockPos> tree = TreeScanner.find(level, at.immutable());
                    // The base is marked as seen even when the scan finds nothing, so it is not
                    // scanned again during this pass.
                    seen.add(at.immutable());
                    if (tree.isEmpty()) continue;
                    seen.addAll(tree);
                    trees.add(tree);
                }
            }
        }
        if (!trees.isEmpty()) return AreaTask.trees(table.tasks().nextId(), "lumber", trees);

        // No trees to fell: replant with the most plentiful sapling, on a 4-block grid.
        Item sapling = mostCommon(table, i -> i instanceof net.minecraft.world.item.BlockItem bi
                && bi.getBlock().defaultBlockState().is(BlockTags.SAPLINGS));
        if (sapling == null) return null;
        int have = table.count(sapling);
        net.minecraft.world.level.block.state.BlockState state =
                ((net.minecraft.world.item.BlockItem) sapling).getBlock().defaultBlockState();
        java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> plant = new java.util.LinkedHashMap<>();
        // Saplings go every 4 blocks starting one block inside the zone, limited by stock and by
        // 64. Example: with 10 saplings in stock, at most 10 spots are planted.
        for (int x = zone.min().getX() + 1; x <= zone.max().getX() && plant.size() < Math.min(have, 64); x += 4) {
            for (int z = zone.min().getZ() + 1; z <= zone.max().getZ() && plant.size() < Math.min(have, 64); z += 4) {
                // Scan down from the top of the zone for the first solid ground block, skipping
                // air, leaves and replaceable blocks. The column then either gets a sapling or is
                // given up.
                for (int y = zone.max().getY(); y >= zone.min().getY(); y--) {
                    BlockPos ground = new BlockPos(x, y, z);
                    net.minecraft.world.level.block.state.BlockState g = level.getBlockState(ground);
                    if (g.isAir() || g.is(BlockTags.LEAVES) || g.canBeReplaced()) continue;
                    BlockPos cell = ground.above();
                    net.minecraft.world.level.block.state.BlockState c = level.getBlockState(cell);
                    // The column is given up if there is water, a block in the way, or a sapling
                    // already growing.
                    if (!g.getFluidState().isEmpty() || !c.getFluidState().isEmpty()
                            || (!c.isAir() && !c.canBeReplaced()) || c.is(BlockTags.SAPLINGS)) break;
                    if (state.canSurvive(level, cell)) plant.put(cell, state);
                    break;
                }
            }
        }
        return plant.isEmpty() ? null : AreaTask.blueprint(table.tasks().nextId(), "replant", plant, p -> false);
    }

    private static boolean open(ServerLevel level, BlockPos p) {
        return WorkerActions.passable(level, p) && level.getFluidState(p).isEmpty();
    }

    /** The zone's stored heading, or else the first of the eight headings,
     *  nearest the table first, whose ramp is usable; that heading is then
     *  stored on the zone. */
    private static MineLayout layoutFor(ServerLevel level, CommandTableBlockEntity table, AutoZone zone, java.util.List<BlockPos> ores) {
        boolean strip = zone.style() == 1;
        McWorld world = new McWorld(level);
        if (zone.dir() >= 0) return MineLayout.of(world, zone.min(), zone.max(), ores, strip, zone.dir());
        Integer[] order = new Integer[MineLayout.OPTIONS];
        for (int i = 0; i < order.length; i++) order[i] = i;
        BlockPos at = table.getBlockPos();
        // Headings are tried nearest to the table first. The extra 0.5 on headings 4 to 7 breaks
        // ties in favour of 0 to 3.
        java.util.Arrays.sort(order, java.util.Comparator.comparingDouble(d -> {
            int[] xz = MineLayout.startXZ(zone.min(), zone.max(), d);
            double dx = xz[0] - at.getX(), dz = xz[1] - at.getZ();
            return dx * dx + dz * dz + (d >= 4 ? 0.5 : 0); // slight tie-break against headings 4 and up
        }));
        for (int d : order) {
            MineLayout layout = MineLayout.of(world, zone.min(), zone.max(), ores, strip, d);
            if (layout == null) continue;
            if (!MinePlanner.rampUsable(world, layout)) continue;
            // The first usable heading is kept on the zone and the table is marked changed so it
            // is saved. Later passes reuse it without searching again.
            zone.setDir(d);
            table.setChanged();
            return layout;
        }
        return null;
    }

    private static AreaTask mine(ServerLevel level, CommandTableBlockEntity table, AutoZone zone) {
        long started = Perf.start();
        try {
            return planMine(level, table, zone);
        } finally {
            Perf.stop("mine plan", started);
        }
    }

    private static AreaTask planMine(ServerLevel level, CommandTableBlockEntity table, AutoZone zone) {
        McWorld world = new McWorld(level);
        java.util.List<BlockPos> ores = MinePlanner.findOres(world, zone.min(), zone.max());
        if (ores.isEmpty()) return null; // nothing to mine
        MineLayout layout = layoutFor(level, table, zone, ores);
        if (layout == null) {
            zone.setStatus(5); // no usable heading
            return null;
        }
        BlockState support = stoneSupport(table);
        Timber wood = timber(table);
        // Stone frames keep 32 blocks in reserve and cost 7 per frame. Example: 102 cobblestone
        // gives (102-32)/7 = 10 frames. With less than 39 stone there are no frames at all.
        int spare = table.freeMaterials() ? Integer.MAX_VALUE : (table.count(support.getBlock().asItem()) - 32) / 7;
        // Stone stands in for frames only without timber: 7 blocks a frame,
        // keeping 32 in reserve, at most 60 frames.
        boolean stoneFrames = wood == null;
        Timber timber = wood != null ? wood : (spare >= 1 ? new Timber(support, support, Math.min(spare, 60)) : null);
        MinePlanner.Blocks<BlockState> blocks = new MinePlanner.Blocks<>() {
            @Override public BlockState air() { return AIR; }
            @Override public BlockState planks() { return timber != null ? timber.planks() : support; }
            @Override public BlockState fence() { return timber != null ? timber.fence() : support; }
            @Override public BlockState support() { return support; }
            @Override public boolean timber() { return timber != null; }
            @Override public boolean wideTunnels() { return Config.MINE_WIDE_TUNNELS.get(); }
            @Override public int frameBudget() { return timber == null ? 0 : timber.frames(); }
            // In stone-frame mode, natural overworld stone already in place counts as a support,
            // so no cobblestone has to be placed there, and a timber frame built before the wood ran
            // out still counts as a frame.
            @Override public boolean satisfied(BlockPos p, BlockState block) {
                BlockState there = level.getBlockState(p);
                return there.getBlock() == block.getBlock()
                        || (stoneFrames && block.getBlock() == support.getBlock() && (there.is(BlockTags.BASE_STONE_OVERWORLD)
                                || there.is(BlockTags.FENCES) || there.is(BlockTags.PLANKS)));
            }
        };
        // Cells already walkable from the entrance within the search box.
        BlockPos[] box = MinePlanner.searchBox(zone.min(), zone.max(), layout);
        java.util.Set<BlockPos> walkable = MineNetwork.walkable(world, layout.entrance, 3,
                box[0], box[1], 60000);
        MinePlanner.Plan<BlockState> plan = MinePlanner.plan(world, zone.min(), zone.max(), layout, zone.style() == 1, ores, blocks,
                zone.ignore(level.getGameTime()), walkable, zone.skeleton());
        // Drop placements that are already satisfied, except cells other cells wait for.
        java.util.Set<BlockPos> waitedFor = new java.util.HashSet<>(plan.after().values());
        plan.cells().entrySet().removeIf(e -> !e.getValue().isAir()
                && !waitedFor.contains(e.getKey()) && blocks.satisfied(e.getKey(), e.getValue()));
        // Unreachable cells are ignored from this game time on, so the next plan skips them.
        zone.ignoreMore(plan.unreachable(), level.getGameTime());
        zone.addSkeleton(plan.feet());
        // Torch spots for lighting passes, capped at 4000 by dropping the oldest.
        java.util.Set<BlockPos> walk = new java.util.LinkedHashSet<>(zone.walkway());
        walk.addAll(plan.torchSpots());
        while (walk.size() > 4000) walk.remove(walk.iterator().next());
        zone.setWalkway(walk);
        if (plan.cells().isEmpty()) return null;
        // Job bounds: the layout box grown to cover every cell, plus a margin of 8.
        int bx0 = layout.boxMin.getX(), by0 = layout.boxMin.getY(), bz0 = layout.boxMin.getZ();
        int bx1 = layout.boxMax.getX(), by1 = layout.boxMax.getY(), bz1 = layout.boxMax.getZ();
        for (BlockPos c : plan.cells().keySet()) {
            bx0 = Math.min(bx0, c.getX()); by0 = Math.min(by0, c.getY()); bz0 = Math.min(bz0, c.getZ());
            bx1 = Math.max(bx1, c.getX()); by1 = Math.max(by1, c.getY()); bz1 = Math.max(bz1, c.getZ());
        }
        // Job bounds are the layout box stretched to every planned cell plus 8 blocks on each
        // side. The corridor search below is limited to 40000 cells, while the earlier walkable
        // search allows 60000.
        AreaTask job = AreaTask.mine(table.tasks().nextId(), "mine", plan.cells(), plan.after(), layout.entrance,
                new BlockPos(bx0 - 8, by0 - 8, bz0 - 8), new BlockPos(bx1 + 8, by1 + 8, bz1 + 8));
        job.seedTouches(zone.workTouches());
        job.setCorridor(MineNetwork.walkable(world, layout.entrance, 3, job.networkMin(), job.networkMax(), 40000),
                level.getGameTime());
        return job;
    }

    /** The zone's next lighting pass, or null when there is no walkway or
     *  nothing on it to light. */
    private static AreaTask torchJob(ServerLevel level, CommandTableBlockEntity table, AutoZone zone) {
        Set<BlockPos> walk = zone.walkway();
        // Without a remembered walkway the known skeleton cells stand in.
        if (walk.isEmpty() && !zone.skeleton().isEmpty()) walk = zone.skeleton();
        // Otherwise use the layout's walkway when a heading is recorded.
        if (walk.isEmpty()) {
            // layoutFor is reached with no ores only when a heading is already stored, so it goes
            // straight to MineLayout.of.
            MineLayout layout = zone.dir() >= 0 ? layoutFor(level, table, zone, null) : null;
            if (layout != null) walk = layout.walkway;
        }
        return walk.isEmpty() ? null : torches(level, table, walk);
    }

    /** Whether a worker can stand beside the spot: an open, dry two-high space
     *  with floor on a horizontal neighbour, at most one level up or down. */
    private static boolean hasTorchStand(ServerLevel level, BlockPos torch) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos stand = torch.relative(dir).offset(0, dy, 0);
                if (open(level, stand) && open(level, stand.above())
                        && WorkerActions.hasFloor(level, stand.below())) return true;
            }
        }
        return false;
    }

    private static AreaTask torches(ServerLevel level, CommandTableBlockEntity table, Iterable<BlockPos> walkway) {
        // Crafting is tried only while auto-craft is on and fewer than 6 torches are in stock. The
        // limit below is then read again after crafting.
        if (!table.freeMaterials() && Config.AUTO_CRAFT.get() && table.count(Items.TORCH) < MAX_TORCH_BATCH) {
            AutoCraft.craft(level, table, Items.TORCH, 16); // running low: craft more
        }
        int limit = table.freeMaterials() ? MAX_TORCH_BATCH
                : Math.min(table.count(Items.TORCH), MAX_TORCH_BATCH);
        if (limit <= 0) return null;
        List<BlockPos> chosen = new ArrayList<>();
        for (BlockPos feet : walkway) {
            if (chosen.size() >= limit) break;
            // Only dark, empty spots on a sturdy floor with a stand beside.
            BlockPos floor = feet.below();
            // A spot qualifies only if it is air with headroom, has a sturdy floor and somewhere
            // for a worker to stand beside it, has block light of 4 or less, and has sky light of
            // 6 or less.
            if (!level.getBlockState(feet).isAir() || !open(level, feet.above())
                    || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                    || !hasTorchStand(level, feet)
                    || level.getBrightness(LightLayer.BLOCK, feet) > 4) continue;
            // Skip spots with much sky light.
            if (level.getBrightness(LightLayer.SKY, feet) > 6) continue;
            boolean crowded = false;
            // Chosen torches stay at least 7 blocks apart by Manhattan distance, so one pass
            // spreads out its at most 6 torches.
            for (BlockPos other : chosen) crowded |= other.distManhattan(feet) < 7;
            if (!crowded) chosen.add(feet);
        }
        if (chosen.isEmpty()) return null; // nothing to light
        Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
        for (BlockPos p : chosen) plan.put(p, net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
        return AreaTask.blueprint(table.tasks().nextId(), "torches", plan, p -> false);
    }

    /** Frame blocks and how many frames the stockpile pays for, at ten
     *  plank-equivalents a frame. */
    private record Timber(BlockState planks, BlockState fence, int frames) {}

    private static Timber timber(CommandTableBlockEntity table) {
        if (table.freeMaterials()) {
            return new Timber(Blocks.OAK_PLANKS.defaultBlockState(),
                    Blocks.OAK_FENCE.defaultBlockState(), Integer.MAX_VALUE);
        }
        Item planks = null;
        Item log = null;
        int mostPlanks = 0;
        int mostLogs = 0;
        // Example: 3 logs and 5 planks give 17 plank-equivalents, which is 1 frame. Anything under
        // 10 means no timber.
        int wood = 0; // plank-equivalents: a log is worth four planks
        for (java.util.Map.Entry<Item, Integer> e : table.totals().entrySet()) {
            ItemStack stack = new ItemStack(e.getKey());
            if (stack.is(ItemTags.PLANKS)) {
                wood += e.getValue();
                if (e.getValue() > mostPlanks) { planks = e.getKey(); mostPlanks = e.getValue(); }
            } else if (stack.is(ItemTags.LOGS)) {
                wood += 4 * e.getValue();
                if (e.getValue() > mostLogs) { log = e.getKey(); mostLogs = e.getValue(); }
            }
        }
        if (wood < 10) return null;
        net.minecraft.resources.ResourceLocation planksId;
        if (planks != null) {
            planksId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(planks);
        } else {
            net.minecraft.resources.ResourceLocation logId =
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(log);
            // When there are only logs, the plank id is built from the log's name by stripping the
            // wood suffixes. If no such block is registered, oak planks are used, and the fence
            // falls back to oak the same way.
            String name = logId.getPath().replace("_log", "").replace("_stem", "").replace("_wood", "")
                    .replace("_hyphae", "");
            planksId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(logId.getNamespace(), name + "_planks");
        }
        Block planksBlock = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(planksId)
                .orElse(Blocks.OAK_PLANKS);
        net.minecraft.resources.ResourceLocation fenceId = net.minecraft.resources.ResourceLocation
                .fromNamespaceAndPath(planksId.getNamespace(), planksId.getPath().replace("_planks", "_fence"));
        Block fenceBlock = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(fenceId)
                .orElse(Blocks.OAK_FENCE);
        return new Timber(planksBlock.defaultBlockState(), fenceBlock.defaultBlockState(), wood / 10);
    }

    private static BlockState stoneSupport(CommandTableBlockEntity table) {
        // Deepslate is used only when there is strictly more of it. A tie goes to cobblestone.
        if (table.count(Items.COBBLED_DEEPSLATE) > table.count(Items.COBBLESTONE)) {
            return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }
        return Blocks.COBBLESTONE.defaultBlockState();
    }

}
