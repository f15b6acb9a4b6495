package com.prisato.task;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Turns a {@link MineLayout} into a block plan: cells to dig or fill, ordering
 * edges, torch spots and ore that could not be reached. Generic over the block
 * state type.
 */
public final class MinePlanner<S> {

    /** Hard cap for one generated plan. */
    public static final int MAX_PLAN = 3500;
    /** Cap on support blocks placed under floors and against fluids. */
    public static final int MAX_SUPPORTS = 600;
    /** Horizontal margin around the zone in which ore is still considered. */
    public static final int MARGIN = 50;
    /** Vertical margin around the zone in which ore is still considered. */
    private static final int VERTICAL_MARGIN = 8;

    /** Block-state operations the planner needs. */
    public interface Blocks<S> {
        S air();

        S planks();

        /** Frame post block. */
        S fence();

        /** Solid block used to fill open floors and to seal fluids. */
        S support();

        /** Whether tunnel frames may be built. */
        boolean timber();

        /** Whether routed tunnels are widened by a parallel lane. */
        default boolean wideTunnels() {
            return true;
        }

        /** How many frames may be built; unlimited when timber is available. */
        default int frameBudget() {
            return timber() ? Integer.MAX_VALUE : 0;
        }

        /** Whether the block at the position already counts as the given state. */
        boolean satisfied(BlockPos pos, S state);
    }

    public record Plan<S>(
            /** cells to set; air() means dig. */
            Map<BlockPos, S> cells,
            /** ordering edges: a key is handled after its value. */
            Map<BlockPos, BlockPos> after,
            /** torch positions */
            Set<BlockPos> torchSpots,
            /** Ore the route search could not reach or could not open safely. */
            Set<BlockPos> unreachable,
            /** Foot cells of the accepted steps, kept by the caller as the mine's skeleton. */
            Set<BlockPos> feet) {
    }

    private static final int[][] D6 = { { 0, -1, 0 }, { 0, 1, 0 }, { 0, 0, -1 }, { 0, 0, 1 }, { -1, 0, 0 }, { 1, 0, 0 } };

    private final MineWorld world;
    private final Blocks<S> blocks;
    private final BlockPos zoneMin;
    private final BlockPos zoneMax;
    /** Bounds within which ore is considered. */
    private final BlockPos oreMin;
    private final BlockPos oreMax;
    /** How far below the surface a foot cell must be to count as roofed. */
    static final int ROOF = 5;

    private MinePlanner(MineWorld world, Blocks<S> blocks, BlockPos zoneMin, BlockPos zoneMax) {
        this.world = world;
        this.blocks = blocks;
        this.zoneMin = zoneMin;
        this.zoneMax = zoneMax;
        this.oreMin = new BlockPos(zoneMin.getX() - MARGIN, zoneMin.getY() - VERTICAL_MARGIN,
                zoneMin.getZ() - MARGIN);
        this.oreMax = new BlockPos(zoneMax.getX() + MARGIN, zoneMax.getY() + VERTICAL_MARGIN,
                zoneMax.getZ() + MARGIN);
    }

    private static boolean within(BlockPos p, BlockPos lo, BlockPos hi) {
        return p.getX() >= lo.getX() && p.getX() <= hi.getX()
                && p.getY() >= lo.getY() && p.getY() <= hi.getY()
                && p.getZ() >= lo.getZ() && p.getZ() <= hi.getZ();
    }

    /** Zone ore and the margin ore around it, which the planner also takes. */
    public static List<BlockPos> findOres(MineWorld world, BlockPos min, BlockPos max) {
        return findOres(world, min, max, true);
    }

    /**
     * Collects ore inside the zone and, when asked, in the margin around it. Zone
     * ore comes first in the result; both parts are capped separately.
     */
    public static List<BlockPos> findOres(MineWorld world, BlockPos min, BlockPos max,
            boolean withMargin) {
        List<BlockPos> inZone = new ArrayList<>();
        List<BlockPos> beyond = new ArrayList<>();
        int m = withMargin ? MARGIN : 0;
        int vm = withMargin ? VERTICAL_MARGIN : 0;
        int midY = (min.getY() + max.getY()) / 2;

        // The outer loop stops only when both lists are full; one full list alone keeps scanning
        // for the other.
        for (int x = min.getX() - m; x <= max.getX() + m
                && (inZone.size() < 4000 || beyond.size() < 2000); x++) {
            for (int z = min.getZ() - m; z <= max.getZ() + m; z++) {
                // Probe at mid-height so entirely unloaded columns cost one read.
                if (!world.loaded(new BlockPos(x, midY, z))) {
                    continue;
                }
                boolean columnInZone = x >= min.getX() && x <= max.getX()
                        && z >= min.getZ() && z <= max.getZ();
                for (int y = min.getY() - vm; y <= max.getY() + vm; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (world.ore(p)) {
                        if (columnInZone && y >= min.getY() && y <= max.getY()) {
                            if (inZone.size() < 4000) {
                                inZone.add(p);
                            }
                        } else if (beyond.size() < 2000) {
                            beyond.add(p);
                        }
                    }
                }
            }
        }
        // Zone ore is placed first so callers that take a prefix see it before margin ore.
        inZone.addAll(beyond);
        return inZone;
    }

    /**
     * The foot level whose band from one below to two above holds the most ore
     * inside the zone. Returns Integer.MIN_VALUE when no level has any.
     */
    public static int bestLevel(List<BlockPos> ores, BlockPos min, BlockPos max) {
        return bestLevel(null, ores, min, max);
    }

    public static int bestLevel(MineWorld world, List<BlockPos> ores, BlockPos min, BlockPos max) {
        int low = min.getY();
        int span = max.getY() - low + 1;
        // Zones under four levels tall get no level.
        if (span < 4 || ores.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        int[] score = new int[span];
        for (BlockPos o : ores) {
            if (o.getY() < low || o.getY() > max.getY()
                    || o.getX() < min.getX() || o.getX() > max.getX()
                    || o.getZ() < min.getZ() || o.getZ() > max.getZ()) {
                continue;
            }
            // Each ore counts once, plus its value when a world is given.
            score[o.getY() - low] += 1 + (world == null ? 0 : world.oreValue(o));
        }
        int best = Integer.MIN_VALUE;
        int bestScore = 0;
        // Only feet that keep one level below and two above inside the zone are scored, so a zone
        // spanning Y 10..19 tries feet 11..17.
        for (int y = low + 1; y <= max.getY() - 2; y++) {
            int s = 0;
            for (int dy = -1; dy <= 2; dy++) {
                int i = y + dy - low;
                if (i >= 0 && i < span) {
                    s += score[i];
                }
            }
            // Strictly greater, so a tie keeps the lowest level, and a level whose band scores
            // zero is never chosen.
            if (s > bestScore) {
                bestScore = s;
                best = y;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- plan

    /** True when every block the step needs out is either open or solid. */
    boolean diggable(MineLayout.Step step) {
        for (BlockPos c : step.cells()) {
            if (!world.open(c) && !world.solid(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a layout's entry line can be dug (every cell solid or already
     * open) and its entrance is open.
     */
    public static <S> boolean rampUsable(MineWorld world, MineLayout layout) {
        // The zone is collapsed to the entry point and no block operations are given; diggable
        // only reads the world, so neither is needed.
        MinePlanner<S> p = new MinePlanner<>(world, null, layout.entry, layout.entry);
        for (MineLayout.Step step : layout.lines.get(0).steps) {
            if (!p.diggable(step)) {
                return false;
            }
        }
        return world.open(layout.entrance);
    }

    /** True when the foot cell lies at least ROOF below the surface. */
    private boolean roofed(BlockPos feet) {
        return feet.getY() <= world.surface(feet.getX(), feet.getZ()) - ROOF;
    }

    private boolean allRoofed(MineLayout.Step step) {
        for (BlockPos w : step.walk()) {
            if (!roofed(w)) {
                return false;
            }
        }
        return true;
    }

    private boolean underground(BlockPos p) {
        return p.getY() < world.surface(p.getX(), p.getZ()) - 1;
    }

    /**
     * True when none of {@code cells} would touch a fluid if removed together
     * with {@code alsoDug}.
     */
    private boolean safe(Iterable<BlockPos> cells, Set<BlockPos> alsoDug) {
        Set<BlockPos> mine = new HashSet<>();
        cells.forEach(mine::add);
        for (BlockPos c : mine) {
            for (int[] d : D6) {
                BlockPos n = c.offset(d[0], d[1], d[2]);
                if (!mine.contains(n) && !alsoDug.contains(n) && world.fluid(n)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean touchesIgnored(MineLayout.Step step) {
        if (ignore.isEmpty()) {
            return false;
        }
        for (BlockPos c : step.cells()) {
            if (ignore.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /** True when zone ore lies near any step of the line. */
    private boolean oreBeside(MineLayout.Line line) {
        for (MineLayout.Step step : line.steps) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dy = -1; dy <= 3; dy++) {
                        BlockPos p = step.feet().offset(dx, dy, dz);
                        if (within(p, zoneMin, zoneMax) && world.ore(p)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Cells this plan must leave alone. */
    private Set<BlockPos> ignore = Set.of();

    /** Caller-supplied stand cells that lie under cover. */
    private Set<BlockPos> walkable = Set.of();

    /** Every foot cell known to this plan; ore is only taken within reach of one. */
    private Set<BlockPos> stands = new HashSet<>();

    private final Set<BlockPos> unreachable = new LinkedHashSet<>();
    private BlockPos entranceRef;
    private int framesLeft;
    /** Floors under caller-supplied stands. */
    private final Set<BlockPos> protectedFloors = new HashSet<>();
    private Set<BlockPos> floors = Set.of();

    public static <S> Plan<S> plan(MineWorld world, BlockPos zoneMin, BlockPos zoneMax,
            MineLayout layout, boolean strip, List<BlockPos> ores, Blocks<S> blocks,
            Set<BlockPos> ignore, Set<BlockPos> walkable, Set<BlockPos> skeleton) {
        MinePlanner<S> p = new MinePlanner<>(world, blocks, zoneMin, zoneMax);
        p.ignore = ignore == null ? Set.of() : ignore;
        p.walkable = new HashSet<>();
        // The skeleton, the feet of earlier plans, counts as stands like the walkable cells, so a
        // replan joins the tunnels already planned.
        for (Set<BlockPos> given : Arrays.asList(walkable, skeleton)) {
            for (BlockPos c : given == null ? Set.<BlockPos>of() : given) {
                // Keep only stands with more than two blocks of cover.
                if (c.getY() + 2 < world.surface(c.getX(), c.getZ())) {
                    p.walkable.add(c);
                }
            }
        }
        return p.build(layout, strip, ores);
    }

    private Plan<S> build(MineLayout layout, boolean strip, List<BlockPos> ores) {
        this.framesLeft = blocks.timber() ? blocks.frameBudget() : 0;
        this.entranceRef = layout.entrance;
        Map<BlockPos, S> plan = new LinkedHashMap<>();
        Map<BlockPos, BlockPos> after = new HashMap<>();
        Set<BlockPos> torchSpots = new LinkedHashSet<>();
        Set<BlockPos> floorCells = new LinkedHashSet<>();
        // Every cell the accepted steps carve, plus their feet.
        Set<BlockPos> corridor = new LinkedHashSet<>();
        // Every foot cell of the accepted steps.
        Set<BlockPos> footLevel = new HashSet<>();

        // A line stops at its first step that cannot be dug; the steps behind it
        // are not planned.
        Set<BlockPos> accepted = new HashSet<>();
        for (MineLayout.Line line : layout.lines) {
            if (plan.size() >= MAX_PLAN) {
                break;
            }
            // A line attached to a step that was not accepted is skipped.
            if (line.attach != null && !accepted.contains(line.attach)) {
                continue;
            }
            // A branch is only dug when zone ore lies beside it.
            if (line.kind == MineLayout.Kind.BRANCH && !oreBeside(line)) {
                continue;
            }
            for (MineLayout.Step step : line.steps) {
                if (plan.size() >= MAX_PLAN || !diggable(step) || touchesIgnored(step)) {
                    break;
                }
                // Only the entry ramp may rise out from under the roof.
                if (line.kind != MineLayout.Kind.RAMP && !allRoofed(step)) {
                    break;
                }

                // accepted holds foot cells, so line.attach must name the foot of an earlier step
                // for a line to be continued.
                accepted.add(step.feet());
                torchSpots.add(step.edge());
                floorCells.addAll(step.floors());
                corridor.add(step.feet());
                corridor.addAll(step.cells());
                footLevel.addAll(step.walk());
                Set<BlockPos> framed = new HashSet<>();
                // One frame unit pays for a step's whole set of posts and beams, and a frame already
                // standing costs none; without budget the step is still dug but unframed.
                boolean built = standing(step.posts(), step.beams());
                if (!step.posts().isEmpty() && (built || framesLeft > 0)) {
                    framesLeft -= built ? 0 : 1;
                    for (BlockPos post : step.posts()) {
                        plan.put(post, blocks.fence());
                        framed.add(post);
                    }
                    for (BlockPos beam : step.beams()) {
                        plan.put(beam, blocks.planks());
                        framed.add(beam);
                    }
                }
                for (BlockPos c : step.cells()) {
                    // Framed cells are not dug even when listed among the step's cells, so a post
                    // or beam wins over air.
                    if (!framed.contains(c) && !world.open(c)) {
                        plan.put(c, blocks.air());
                    }
                }
            }
        }
        // Copied before the caller's stands join, so the plan reports only its own feet.
        Set<BlockPos> feet = new HashSet<>(footLevel);
        // Caller-supplied stands count as foot cells too.
        footLevel.addAll(walkable);
        // stands must be set before the harvest, since reachable reads it to decide which ore can
        // be mined.
        stands = footLevel;

        // Cells the ore harvest must not touch.
        Set<BlockPos> taken = new HashSet<>(plan.keySet());
        taken.addAll(ignore);
        taken.addAll(floorCells);
        // Floors under caller stands are kept.
        for (BlockPos stand : walkable) {
            taken.add(stand.below());
            protectedFloors.add(stand.below());
        }

        Map<BlockPos, BlockPos> unordered = new HashMap<>();

        // Harvest ore next to the corridor, within a shared budget.
        int oreBudget = 160;
        // Iterates a copy, and each corridor cell's 3x3x3 neighbourhood is scanned in order until
        // the shared budget of 160 is spent.
        for (BlockPos cell : new ArrayList<>(corridor)) {
            if (oreBudget <= 0) {
                break;
            }
            for (int dx = -1; dx <= 1 && oreBudget > 0; dx++) {
                for (int dz = -1; dz <= 1 && oreBudget > 0; dz++) {
                    for (int dy = -1; dy <= 1 && oreBudget > 0; dy++) {
                        BlockPos ore = cell.offset(dx, dy, dz);
                        if (!taken.contains(ore) && within(ore, oreMin, oreMax)
                                && world.ore(ore)) {
                            // addVein returns how many it added, which never exceeds the remaining
                            // budget, so oreBudget stays non-negative.
                            oreBudget -= addVein(ore, plan, unordered, taken, oreBudget);
                        }
                    }
                }
            }
        }
        // Then route tunnels to the remaining ore.
        this.floors = floorCells;
        reachVeins(ores, footLevel, plan, unordered, taken, torchSpots, floorCells);
        frameTunnels(plan, footLevel);
        addSupports(plan, after, floorCells, corridor);

        // Non-air cells that are already in place need no work; ordering edges
        // that lost an end are dropped.
        plan.entrySet().removeIf(e -> e.getValue() != blocks.air()
                && blocks.satisfied(e.getKey(), e.getValue()));
        // Edges whose key or target was removed as already satisfied are dropped, so every
        // remaining edge points between two planned cells.
        after.keySet().removeIf(k -> !plan.containsKey(k));
        after.values().removeIf(v -> !plan.containsKey(v));

        return new Plan<>(plan, after, torchSpots, unreachable, feet);
    }

    /**
     * Adds fence-and-plank frames across one- or three-wide tunnel stretches at
     * every fourth block, nearest the entrance first, while the frame budget lasts.
     */
    private void frameTunnels(Map<BlockPos, S> plan, Set<BlockPos> stands) {
        // Nearest to the entrance first, ties broken by position.
        List<BlockPos> cells = new ArrayList<>(stands);
        // Without an entrance, distance is measured from the origin, which only changes the order
        // frames are tried in.
        BlockPos mouth = entranceRef == null ? BlockPos.ZERO : entranceRef;
        cells.sort(Comparator
                .comparingInt((BlockPos c) -> Math.abs(c.getX() - mouth.getX())
                        + Math.abs(c.getY() - mouth.getY()) + Math.abs(c.getZ() - mouth.getZ()))
                .thenComparingInt(c -> c.getY())
                .thenComparingInt(c -> c.getX())
                .thenComparingInt(c -> c.getZ()));
        for (BlockPos c : cells) {
            if (!underground(c.above(3))) {
                continue;
            }
            for (int axis = 0; axis < 2; axis++) {
                int ax = axis == 0 ? 1 : 0;
                int az = axis == 0 ? 0 : 1;
                int lx = az;
                int lz = ax; // lateral unit
                // A frame is tried where the coordinate along the tunnel is 2 mod 4, e.g. x = 2,
                // 6, 10, and the foot cells ahead and behind are both stands, so it spans a
                // straight run.
                if (Math.floorMod(axis == 0 ? c.getX() : c.getZ(), FRAME_EVERY) != 2
                        || !stands.contains(c.offset(ax, 0, az))
                        || !stands.contains(c.offset(-ax, 0, -az))) {
                    continue;
                }
                BlockPos left = c.offset(lx, 0, lz);
                BlockPos right = c.offset(-lx, 0, -lz);
                // Frame either a tunnel exactly three wide or one a single block wide.
                boolean corridor = stands.contains(left) && stands.contains(right)
                        && !stands.contains(left.offset(lx, 0, lz))
                        && !stands.contains(right.offset(-lx, 0, -lz));
                boolean narrow = !stands.contains(left) && !stands.contains(right);
                // posts on both sides, beams across the top
                List<BlockPos> posts = List.of(left, left.above(), right, right.above());
                List<BlockPos> beams = List.of(left.above(2), c.above(2), right.above(2));
                boolean ok = true;
                for (BlockPos p : posts) {
                    S there = plan.get(p);
                    // In a three-wide tunnel the posts stand in lane cells that may be open or
                    // planned dug; in a narrow one they must replace untouched solid wall.
                    ok &= corridor ? world.open(p) || there == blocks.air() || there == null && world.solid(p)
                            : there == null && world.solid(p);
                }
                for (BlockPos p : beams) {
                    S there = plan.get(p);
                    ok &= (there == null || there == blocks.air()) && (world.solid(p) || world.open(p));
                }
                boolean built = standing(posts, beams);
                // A frame the zone built (its beams are frame material) stays even where a later
                // tunnel beside it leaves no three-wide or narrow run, and when no budget is left.
                boolean kept = built && beams.stream().allMatch(world::timber);
                if (!kept && (!ok || !corridor && !narrow || framesLeft <= 0)) {
                    continue;
                }
                List<BlockPos> all = new ArrayList<>(posts);
                all.addAll(beams);
                // Frame cells are checked as removed together with everything planned, so a post
                // never replaces a block holding back fluid. A frame already fully in place costs no
                // budget; it is still written over the digs planned through it, so it stays.
                if (built || safe(all, plan.keySet())) {
                    for (BlockPos p : posts) {
                        plan.put(p, blocks.fence());
                    }
                    for (BlockPos p : beams) {
                        plan.put(p, blocks.planks());
                    }
                    if (!built) {
                        framesLeft--;
                    }
                }
            }
        }
    }

    /** Whether a frame's posts and beams are all in place already. */
    private boolean standing(List<BlockPos> posts, List<BlockPos> beams) {
        return posts.stream().allMatch(p -> blocks.satisfied(p, blocks.fence()))
                && beams.stream().allMatch(p -> blocks.satisfied(p, blocks.planks()));
    }

    // =====================================================================
    // Vein harvest
    // =====================================================================

    /** True when the ore lies within reach of a known stand cell. */
    private boolean reachable(BlockPos ore) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = -3; dy <= 4; dy++) {
                    BlockPos stand = ore.offset(dx, dy, dz);
                    if (stands.contains(stand)) {
                        // The eye sits about 1.12 above the foot cell, and 17.64 is 4.2 squared,
                        // so ore counts as reachable within 4.2 blocks of a stand's eye; an ore
                        // three below and three across gives 9+0+(-3+1.12)^2 ≈ 12.5, inside the
                        // limit.
                        double ey = dy + 1.12;
                        if (dx * dx + dz * dz + ey * ey <= 17.64) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Plans the connected ore around {@code first} for digging, at most
     * min(limit, 24) blocks; returns how many were added.
     */
    private int addVein(BlockPos first, Map<BlockPos, S> plan, Map<BlockPos, BlockPos> after,
            Set<BlockPos> taken, int limit) {
        int added = 0;
        Deque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> queued = new HashSet<>();
        queue.add(first);
        queued.add(first);
        while (!queue.isEmpty() && added < Math.min(limit, 24)) {
            BlockPos ore = queue.poll();
            // Adding to taken before the checks means ore that fails them is also marked taken and
            // is never retried by a later vein or by the route search targets.
            if (!taken.add(ore)) {
                continue;
            }
            // Skip ore close to the surface, next to fluid, or out of reach.
            if (ore.getY() > world.surface(ore.getX(), ore.getZ()) - 3
                    || !safe(List.of(ore), taken) || !reachable(ore)) {
                continue;
            }
            plan.put(ore, blocks.air());
            ++added;
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    for (int dz = -1; dz <= 1; ++dz) {
                        BlockPos n = ore.offset(dx, dy, dz);
                        if (taken.contains(n) || queued.contains(n) || !within(n, this.oreMin, this.oreMax)
                                || !this.world.ore(n)) {
                            continue;
                        }
                        queued.add(n);
                        queue.add(n);
                    }
                }
            }
        }
        return added;
    }

    // =====================================================================
    // Routing: a tunnel walks to the vein it was asked to reach.
    // =====================================================================

    // One A* search grows one tunnel to the nearest harvestable ore.

    /** A search state: a foot cell, the side it was entered by, its last rise. */
    private record Key(BlockPos pos, int dir, int rise) {
    }

    private record Entry(Key key, double cost) {
    }

    private record Route(List<BlockPos> dig, List<BlockPos> feet, BlockPos ore, List<int[]> dirs) {
    }

    private static final int[][] SIDES = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
    private static final int FRAME_EVERY = 4;
    /** Ore targets handed to one route search, and the vein size taken per tunnel. */
    private static final int GOALS = 24;

    private void reachVeins(List<BlockPos> ores, Set<BlockPos> network,
            Map<BlockPos, S> plan, Map<BlockPos, BlockPos> after, Set<BlockPos> taken,
            Set<BlockPos> torchSpots, Set<BlockPos> floorCells) {
        Set<BlockPos> targets = new HashSet<>();
        for (BlockPos ore : ores) {
            if (!taken.contains(ore)) {
                targets.add(ore);
            }
        }
        // sources aliases the foot set, so adding tunnel feet here also grows stands and lets
        // later reachability and routing start from them.
        Set<BlockPos> sources = network;
        int tunnels = 0;
        int failedRounds = 0;
        // The search stops after 80 rounds, 12 tunnels, three failed rounds in total (not in a
        // row), a full plan or no targets left.
        for (int attempts = 0; attempts < 80 && tunnels < 12 && failedRounds < 3
                && plan.size() < MAX_PLAN && !targets.isEmpty(); attempts++) {
            List<BlockPos> goals = nearestTargets(targets, sources, GOALS);
            Route route = route(sources, goals, plan);
            if (route == null) {
                // When no route is found, all goal ore of that round is given up as unreachable
                // rather than retried.
                unreachable.addAll(goals);
                targets.removeAll(goals);
                failedRounds++;
                continue;
            }
            // The vein around the reached ore goes with the tunnel.
            Set<BlockPos> vein = new LinkedHashSet<>();
            Deque<BlockPos> queue = new ArrayDeque<>();
            vein.add(route.ore());
            queue.add(route.ore());
            // The vein is grown only through ore still among the targets, up to GOALS cells, and
            // leaves the target set whether or not it is then dug.
            while (!queue.isEmpty() && vein.size() < GOALS) {
                BlockPos p = queue.poll();
                for (int dx = -1; dx <= 1; ++dx) {
                    for (int dy = -1; dy <= 1; ++dy) {
                        for (int dz = -1; dz <= 1; ++dz) {
                            BlockPos n = p.offset(dx, dy, dz);
                            if (vein.contains(n) || !targets.contains(n)) {
                                continue;
                            }
                            vein.add(n);
                            queue.add(n);
                        }
                    }
                }
            }
            targets.removeAll(vein);

            // Widen the route when that stays clear of fluid; otherwise keep it narrow.
            Widening wide = widen(route, plan);
            Set<BlockPos> all = new HashSet<>(route.dig());
            all.addAll(vein);
            if (wide != null) {
                all.addAll(wide.dig());
                // Widening is dropped rather than the route when the extra lanes would expose
                // fluid.
                if (!safe(all, plan.keySet())) {
                    wide = null;
                    all = new HashSet<>(route.dig());
                    all.addAll(vein);
                }
            }
            // A vein that cannot be opened without exposing fluid is reported.
            if (!safe(all, plan.keySet())) {
                unreachable.addAll(vein);
                continue;
            }
            for (BlockPos c : route.dig()) {
                if (!plan.containsKey(c) && !world.open(c)) {
                    plan.put(c, blocks.air());
                }
            }
            if (wide != null) {
                for (BlockPos c : wide.dig()) {
                    if (!plan.containsKey(c) && !world.open(c)) {
                        plan.put(c, blocks.air());
                    }
                    taken.add(c);
                }
                sources.addAll(wide.feet());
                // The widened lanes' floors are kept like any corridor floor.
                for (BlockPos lane : wide.feet()) {
                    floorCells.add(lane.below());
                    taken.add(lane.below());
                }
            }
            sources.addAll(route.feet());
            torchSpots.addAll(route.feet());
            // The tunnel's floor is kept, and later tunnels may start from its feet.
            for (BlockPos f : route.feet()) {
                floorCells.add(f.below());
                taken.add(f.below());
            }
            // The vein is dug through addVein, which applies its own surface, fluid and reach
            // checks, so some cells counted in the vein may still stay undug.
            addVein(route.ore(), plan, after, taken, GOALS);
            // A route whose cells were all already open counts as no tunnel toward the cap of 12.
            if (!route.dig().isEmpty()) {
                tunnels++;
            }
        }
    }

    /** Box covering the zone with its ore margins and the layout's extent. */
    public static BlockPos[] searchBox(BlockPos zoneMin, BlockPos zoneMax, MineLayout layout) {
        // 58 is MARGIN plus eight, and the vertical 8 + 4 extends past VERTICAL_MARGIN by four;
        // the box also spans the layout's extent plus eight.
        int m = 58;
        return new BlockPos[] {
                new BlockPos(Math.min(zoneMin.getX() - m, layout.boxMin.getX() - 8),
                        Math.min(zoneMin.getY() - VERTICAL_MARGIN - 4, layout.boxMin.getY() - 8),
                        Math.min(zoneMin.getZ() - m, layout.boxMin.getZ() - 8)),
                new BlockPos(Math.max(zoneMax.getX() + m, layout.boxMax.getX() + 8),
                        Math.max(zoneMax.getY() + VERTICAL_MARGIN + 4, layout.boxMax.getY() + 8),
                        Math.max(zoneMax.getZ() + m, layout.boxMax.getZ() + 8)) };
    }

    /** Extra lanes dug beside a route, and their foot cells. */
    private record Widening(List<BlockPos> dig, List<BlockPos> feet) {
    }

    /**
     * Adds a parallel lane beside each move of the route; null when any lane
     * cannot be roofed, floored or dug.
     */
    private Widening widen(Route route, Map<BlockPos, S> plan) {
        if (!blocks.wideTunnels()) {
            return null;
        }
        List<BlockPos> dig = new ArrayList<>();
        List<BlockPos> feet = new ArrayList<>();
        int n = route.feet().size();
        for (int i = 0; i < n; i++) {
            BlockPos c = route.feet().get(i);
            int[] d = route.dirs().get(i);
            // Widen along this move and along differing neighbouring moves, so
            // corners get their lane too.
            List<int[]> ways = new ArrayList<>();
            ways.add(d);
            for (int j : new int[] { i - 1, i + 1 }) {
                // Neighbouring moves in another direction are added so a turn gets lanes on both
                // legs.
                if (j >= 0 && j < n && (route.dirs().get(j)[0] != d[0] || route.dirs().get(j)[1] != d[1])) {
                    ways.add(route.dirs().get(j));
                }
            }
            for (int[] way : ways) {
                // The first move of a route has no previous cell and records direction 0,0, which
                // has no lane side.
                if (way[0] == 0 && way[1] == 0) {
                    continue;
                }
                MineLayout.Step step = MineLayout.wide(c, way[0], way[1], d[2] != 0, false);
                for (BlockPos lane : step.walk()) {
                    if (lane.equals(c)) {
                        continue;
                    }
                    if (!roofed(lane) || ignore.contains(lane)) {
                        // Any single lane that fails makes the whole widening null, never a partly
                        // widened route.
                        return null;
                    }
                    BlockPos under = lane.below();
                    // The lane must stand on a sturdy block that stays.
                    if (plan.get(under) == blocks.air() || floors.contains(lane)
                            || protectedFloors.contains(lane) || !world.sturdy(under)) {
                        return null;
                    }
                    // The lane's three cells must each be open or diggable and not reserved.
                    for (int h = 0; h < 3; h++) {
                        BlockPos cell = lane.above(h);
                        if (ignore.contains(cell) || floors.contains(cell) || protectedFloors.contains(cell)
                                || !world.solid(cell) && !world.open(cell)) {
                            return null;
                        }
                        // Open cells and cells already planned are not added, so dig holds only
                        // new digs, each once.
                        if (!world.open(cell) && !plan.containsKey(cell) && !dig.contains(cell)) {
                            dig.add(cell);
                        }
                    }
                    if (!feet.contains(lane)) {
                        feet.add(lane);
                    }
                }
            }
        }
        return new Widening(dig, feet);
    }

    /**
     * The {@code count} best targets by distance to a sample of the sources, with
     * ore outside the zone penalised and valuable ore preferred.
     */
    private List<BlockPos> nearestTargets(Set<BlockPos> targets, Set<BlockPos> sources,
            int count) {
        List<BlockPos> sample = new ArrayList<>();
        // Distances are taken to at most about 300 sampled sources, e.g. 900 sources gives a
        // stride of 3.
        int stride = Math.max(1, sources.size() / 300);
        {
            int i = 0;
            for (BlockPos s : sources) {
                if (i++ % stride == 0) {
                    sample.add(s);
                }
            }
        }
        List<Object[]> scored = new ArrayList<>(targets.size());
        for (BlockPos t : targets) {
            double best = Double.MAX_VALUE;
            for (BlockPos s : sample) {
                int dx = t.getX() - s.getX();
                int dy = t.getY() - s.getY();
                int dz = t.getZ() - s.getZ();
                best = Math.min(best, dx * dx + dy * dy + dz * dz);
            }
            // Ore outside the zone costs 30 blocks of distance, and each value point is worth 12
            // blocks of distance.
            double score = Math.sqrt(best)
                    + (within(t, zoneMin, zoneMax) ? 0 : 30)
                    - 12 * world.oreValue(t);
            scored.add(new Object[] { t, score });
        }
        scored.sort(Comparator.comparingDouble(o -> (double) o[1]));
        List<BlockPos> goals = new ArrayList<>(count);
        for (int k = 0; k < Math.min(count, scored.size()); k++) {
            goals.add((BlockPos) scored.get(k)[0]);
        }
        return goals;
    }

    /** A* cost of one cell, or -1 when it may not be dug or passed. */
    private double cellCost(BlockPos c, Map<BlockPos, S> plan) {
        if (ignore.contains(c) || floors.contains(c) || !world.loaded(c)) {
            return -1;
        }
        S planned = plan.get(c);
        if (planned != null) {
            // Only planned digs can be passed, cheaply; a planned placement blocks the route.
            return planned == blocks.air() ? 0.2 : -1;
        }
        if (world.open(c)) {
            return 0.2;
        }
        // Cells that are neither open nor solid, such as fluids, block the route.
        return world.solid(c) ? 1.0 : -1;
    }

    private Route route(Set<BlockPos> sources, List<BlockPos> goals, Map<BlockPos, S> plan) {
        PriorityQueue<Entry> queue = new PriorityQueue<>(Comparator.comparingDouble(Entry::cost));
        Map<Key, Double> best = new HashMap<>();
        Map<Key, Key> parent = new HashMap<>();
        Set<BlockPos> goalSet = new HashSet<>(goals);
        for (BlockPos c : sources) {
            Key k = new Key(c, -1, 0);
            best.put(k, 0.0);
            parent.put(k, null);
            queue.add(new Entry(k, heuristic(c, goals)));
        }
        // The search is held to the ore bounds grown by one on each side.
        BlockPos lo = new BlockPos(oreMin.getX() - 1, oreMin.getY() - 1, oreMin.getZ() - 1);
        BlockPos hi = new BlockPos(oreMax.getX() + 1, oreMax.getY() + 1, oreMax.getZ() + 1);
        int visited = 0;
        // At most 25000 entries are polled per search; beyond that the route fails.
        while (!queue.isEmpty() && visited++ < 25000) {
            Entry entry = queue.poll();
            Key cur = entry.key();
            double g = best.getOrDefault(cur, Double.MAX_VALUE);
            // The queue keeps superseded entries; one whose cost exceeds the best known cost plus
            // heuristic is skipped.
            if (entry.cost() > g + heuristic(cur.pos(), goals) + 1e-9) {
                continue; // stale lazy-queue entry
            }
            // Done once a foot cell reached by a move has a goal ore beside it.
            if (cur.dir() >= 0) {
                BlockPos ore = oreBeside(cur.pos(), goalSet);
                if (ore != null) {
                    return build(cur, parent, ore, sources);
                }
            }
            for (int d = 0; d < 4; d++) {
                // Each side is tried as a climb, a level step and a descent, one block each.
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos n = cur.pos().offset(SIDES[d][0], dy, SIDES[d][1]);
                    if (!within(n, lo, hi) || !roofed(n)) {
                        continue;
                    }
                    double sum = 0;
                    boolean ok = true;
                    // The three cells the colonist passes through, plus the head
                    // cell above the current foot when climbing.
                    for (int h = 0; h < 3 && ok; h++) {
                        double c = cellCost(n.above(h), plan);
                        ok = c >= 0;
                        sum += c;
                    }
                    // Climbing needs head room above the current foot, so that cell must also be
                    // passable and is paid for.
                    if (ok && dy == 1) {
                        double c = cellCost(cur.pos().above(2), plan);
                        ok = c >= 0;
                        sum += Math.max(0, c);
                    }
                    // Stand only on what will be solid.
                    if (ok) {
                        S floor = plan.get(n.below());
                        // A floor planned as air counts as gone, and an unplanned one must be
                        // sturdy in the world.
                        if (floor != null ? floor == blocks.air() : !world.sturdy(n.below())) {
                            continue;
                        }
                        // Turns cost 2.5 and changes of slope 1.2, which favours straight, evenly
                        // sloped tunnels that frame and widen well.
                        double step = sum / 3 + (dy != 0 ? 0.8 : 0)
                                + (cur.dir() >= 0 && cur.dir() != d ? 2.5 : 0)
                                + (cur.dir() >= 0 && cur.rise() != dy ? 1.2 : 0);
                        double cost = g + 0.4 + step;
                        Key next = new Key(n, d, dy);
                        // Paths costing over 300 are cut off.
                        if (cost <= 300.0 && cost < best.getOrDefault(next, Double.MAX_VALUE)) {
                            best.put(next, cost);
                            parent.put(next, cur);
                            queue.add(new Entry(next, cost + heuristic(n, goals)));
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Horizontal-plus-vertical steps to the nearest goal face. */
    private static double heuristic(BlockPos feet, List<BlockPos> goals) {
        double best = Double.MAX_VALUE;
        for (BlockPos g : goals) {
            int along = Math.max(0, Math.abs(g.getX() - feet.getX()) - 1)
                    + Math.max(0, Math.abs(g.getZ() - feet.getZ()) - 1);
            // Ore below counts fully; ore above is reachable up to two blocks.
            int above = g.getY() - feet.getY();
            // Ore up to two blocks above the feet needs no climb, since it lies in reach of the
            // body cells.
            int vertical = above < 0 ? -above : Math.max(0, above - 2);
            double h = 0.6 * Math.max(along, vertical) + 0.8 * vertical;
            best = Math.min(best, h);
        }
        return best == Double.MAX_VALUE ? 0 : best;
    }

    private static BlockPos oreBeside(BlockPos feet, Set<BlockPos> targets) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Only ore in the foot, body and head layers of the 3x3 column counts, matching
                // what the tunnel opens.
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos p = feet.offset(dx, dy, dz);
                    if (targets.contains(p)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    private Route build(Key end, Map<Key, Key> parent, BlockPos ore, Set<BlockPos> sources) {
        List<BlockPos> feet = new ArrayList<>();
        List<int[]> dirs = new ArrayList<>();
        List<BlockPos> cells = new ArrayList<>();
        // The walk stops at the source state, so feet and dirs run from the goal back toward the
        // network, one entry per move.
        for (Key k = end; k != null && k.dir() >= 0; k = parent.get(k)) {
            BlockPos c = k.pos();
            Key before = parent.get(k);
            feet.add(c);
            // Direction and rise of the arrival move.
            dirs.add(new int[] { before == null ? 0 : c.getX() - before.pos().getX(),
                    before == null ? 0 : c.getZ() - before.pos().getZ(),
                    before == null ? 0 : c.getY() - before.pos().getY() });
            cells.add(c.above(2));
            cells.add(c.above());
            cells.add(c);
            if (before != null && c.getY() > before.pos().getY()) {
                cells.add(before.pos().above(2));
            }
        }
        // Only solid cells need digging, and source cells are never dug.
        cells.removeIf(c -> !world.solid(c) || sources.contains(c));
        return new Route(cells, feet, ore, dirs);
    }

    // =====================================================================
    // Supports
    // =====================================================================

    /**
     * Fills open underground floor cells and seals fluids touching the corridor
     * with support blocks, at most MAX_SUPPORTS in all, and orders seals and
     * corridor digs after the seals beside them.
     */
    private void addSupports(Map<BlockPos, S> plan, Map<BlockPos, BlockPos> after,
            Set<BlockPos> floorCells, Set<BlockPos> corridor) {
        int placed = 0;
        // Floors are filled in insertion order until MAX_SUPPORTS; supports are shared with the
        // seals below.
        for (BlockPos floor : floorCells) {
            if (placed >= MAX_SUPPORTS) {
                break;
            }
            if (plan.containsKey(floor) || !world.open(floor) || !underground(floor)) {
                continue;
            }
            plan.put(floor, blocks.support());
            ++placed;
        }
        List<BlockPos> guarded = new ArrayList<>(corridor);
        Set<BlockPos> seals = new HashSet<>();
        for (BlockPos cell : guarded) {
            BlockPos last = null;
            for (int[] d : D6) {
                BlockPos n = cell.offset(d[0], d[1], d[2]);
                if (!world.fluid(n) || !underground(n)) {
                    continue;
                }
                boolean below = d[1] < 0;
                if (!seals.contains(n)) {
                    // A fluid cell already in the plan is left as planned and not counted as a
                    // seal.
                    if (placed >= MAX_SUPPORTS || plan.containsKey(n)) {
                        continue;
                    }
                    plan.put(n, blocks.support());
                    seals.add(n);
                    ++placed;
                    // Order this seal after the previous side or top seal.
                    if (last != null && !below) {
                        after.put(n, last);
                    }
                }
                // A seal placed for an earlier corridor cell still becomes last here, so this
                // cell's dig waits for it.
                if (!below) {
                    last = n;
                }
            }
            // Dig the corridor cell only after its seals.
            S here = plan.get(cell);
            if (last != null && here != null && here == blocks.air()
                    && !after.containsKey(cell)) {
                after.put(cell, last);
            }
        }
    }
}
