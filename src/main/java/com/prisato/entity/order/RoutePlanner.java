package com.prisato.entity.order;

import com.prisato.Config;
import com.prisato.entity.Doorways;
import com.prisato.entity.WorkerActions;
import com.prisato.entity.WorkerEntity;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A* over block cells. Handles walking (with one-block steps, drops and
 * doors), bridging a gap, pillaring up, breaking through and digging
 * straight down.
 */
public final class RoutePlanner {
    /**
     * Budget for the second pass with building and breaking; the walk-only pass gets the larger
     * MAX_NODES_ON_FOOT.
     */
    private static final int MAX_NODES = 2500;
    /**
     * Search box half-width around the start in x and z; height is capped at 24 in inBounds.
     */
    private static final int RADIUS = 28;
    /** Won't dig anything slower than this. */
    private static final int MAX_BREAK_TICKS = 400;
    // Step costs.
    private static final double WALK = 1.0;
    private static final double DOOR = 1.5;
    /** Walking up onto a one-block lip. */
    private static final double STEP_UP = 1.6;
    /** Placing a block to bridge a gap. */
    private static final double BRIDGE = 6.0;
    private static final double PILLAR = 10.0;
    /** Base cost of breaking a block, before its break time. */
    private static final double BREAK_BASE = 4.0;
    /** Breaking a non-soft block exposed to the sky costs this much more. */
    private static final double SURFACE_FACTOR = 5.0;

    public enum Kind { WALK, BRIDGE, PILLAR, DIG_DOWN }

    /** What the planner needs to know about the world. An interface so the
     *  search can be exercised without a running level. */
    public interface Grid {
        boolean inWorld(BlockPos p);
        boolean passable(BlockPos p);
        /** Shut door or gate a worker could open. */
        boolean closedOpenable(BlockPos p);
        /** Door or gate that is already open. */
        boolean openDoorway(BlockPos p);
        boolean isDoor(BlockPos p);
        boolean hasFloor(BlockPos p);
        boolean dangerous(BlockPos p);
        /** Block that can be stepped onto: a collision shape at most one block tall. */
        boolean stepTop(BlockPos p);
        boolean canPlaceScaffold(BlockPos p);
        /** Ticks to break the block, or -1 if it may not be broken. */
        int breakTicks(BlockPos p);
        /** Leaves, snow, dirt or sand. */
        boolean softSurface(BlockPos p);
        /** Sky visible above it, or from an open horizontal neighbour. */
        boolean exposed(BlockPos p);
        boolean safeToDrop(BlockPos p);
    }

    /** Grid view of the worker's level. */
    static Grid of(WorkerEntity w) {
        Level level = w.level();
        return new Grid() {
            @Override
            public boolean inWorld(BlockPos p) {
                // Unloaded chunks count as out of the world, so the search never reads them.
                return level.isInWorldBounds(p) && level.hasChunkAt(p);
            }

            @Override
            public boolean passable(BlockPos p) {
                return WorkerActions.passable(level, p);
            }

            @Override
            public boolean closedOpenable(BlockPos p) {
                return Doorways.closedOpenable(level, p);
            }

            @Override
            public boolean openDoorway(BlockPos p) {
                BlockState state = level.getBlockState(p);
                if (state.getBlock() instanceof FenceGateBlock) return state.getValue(FenceGateBlock.OPEN);
                return state.getBlock() instanceof DoorBlock door && door.isOpen(state);
            }

            @Override
            public boolean isDoor(BlockPos p) {
                BlockState state = level.getBlockState(p);
                return state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock;
            }

            @Override
            public boolean hasFloor(BlockPos p) {
                return WorkerActions.hasFloor(level, p);
            }

            @Override
            public boolean dangerous(BlockPos p) {
                return WorkerActions.dangerous(level.getBlockState(p));
            }

            @Override
            public boolean stepTop(BlockPos p) {
                BlockState state = level.getBlockState(p);
                if (WorkerActions.dangerous(state) || state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)
                        || state.is(BlockTags.FENCE_GATES) || state.getBlock() instanceof DoorBlock) {
                    return false;
                }
                VoxelShape shape = state.getCollisionShape(level, p);
                // Shapes taller than one block, such as fences, are not a single step.
                return !shape.isEmpty() && shape.max(Direction.Axis.Y) <= 1.0;
            }

            @Override
            public boolean canPlaceScaffold(BlockPos p) {
                return WorkerActions.canPlaceScaffold(level, p);
            }

            @Override
            public int breakTicks(BlockPos p) {
                if (!WorkerActions.canBreak(level, p)) return -1;
                return WorkerActions.breakTicks(w, level.getBlockState(p), p);
            }

            @Override
            public boolean softSurface(BlockPos p) {
                BlockState state = level.getBlockState(p);
                return state.is(BlockTags.LEAVES) || state.is(BlockTags.SNOW)
                        || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND);
            }

            @Override
            public boolean exposed(BlockPos p) {
                // A neighbour counts only if it is passable and sees sky, so side faces into the
                // open are exposed too.
                if (level.canSeeSky(p.above())) return true;
                for (Direction d : SIDES) {
                    BlockPos side = p.relative(d);
                    if (WorkerActions.passable(level, side) && level.canSeeSky(side)) return true;
                }
                return false;
            }

            @Override
            public boolean safeToDrop(BlockPos p) {
                return WorkerActions.safeToDrop(level, p);
            }
        };
    }

    /** One maneuver the worker will perform. */
    public record Step(Kind kind, BlockPos from, BlockPos feet,
                       List<BlockPos> breaks, BlockPos place) {}

    private static final Direction[] SIDES = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    private final Grid level;
    private final BlockPos start;
    private final Vec3 target;
    private final double arrive;
    private final boolean mayBreak;
    private final boolean mayPlace;

    private RoutePlanner(Grid grid, BlockPos start, Vec3 target, double arrive, boolean mayBreak, boolean mayPlace) {
        this.level = grid;
        this.start = start;
        this.target = target;
        this.arrive = arrive;
        this.mayBreak = mayBreak;
        this.mayPlace = mayPlace;
    }
    /** Per-search memo of break costs, keyed by BlockPos.asLong;
     *  double[]{cost} with negative meaning forbidden. */
    private final Long2ObjectOpenHashMap<double[]> breakCost = new Long2ObjectOpenHashMap<>();

    private static final class Node implements Comparable<Node> {
        final BlockPos pos;
        final double g;
        final double f;
        final Node parent;
        final Step step;
        Node(BlockPos pos, double g, double h, Node parent, Step step) {
            this.pos = pos;
            this.g = g;
            this.f = g + h;
            this.parent = parent;
            this.step = step;
        }
        @Override
        public int compareTo(Node o) { return Double.compare(f, o.f); }
    }

    /** Sequence of steps to perform, empty if no route. Breaks and placements
     *  are folded into the steps. */
    static Deque<Step> plan(WorkerEntity w, Vec3 target, double arrive, boolean mayBreak) {
        return new RoutePlanner(of(w), w.blockPosition(), target, arrive,
                mayBreak && Config.PATH_BREAKING.get(), Config.PATH_PLACING.get()).search();
    }

    /** Plan over any grid. */
    public static Deque<Step> plan(Grid grid, BlockPos from, Vec3 target, double arrive, boolean mayBreak, boolean mayPlace) {
        return new RoutePlanner(grid, from, target, arrive, mayBreak, mayPlace).search();
    }

    /** Summary of the last search, for debugging. */
    static volatile String lastReport = "";

    /**
     * Node budget for the first, walk-only search. Building and digging are
     * searched only when walking alone does not reach the target.
     */
    private static final int MAX_NODES_ON_FOOT = 6000;

    /** Nodes expanded by the last search pass. */
    private int visitedLast;

    /** Searches allowed per game tick across all workers. */
    private static final int PER_TICK = 3;

    private Deque<Step> search() {
        walkOnly = true;
        Found onFoot = searchOnce(MAX_NODES_ON_FOOT);
        lastReport = "on foot: " + (onFoot.reached ? "REACHED" : "not reached")
                + " in " + visitedLast + " nodes";
        // A route found on foot is always taken as is, even if building would be shorter; the
        // second pass runs only when walking fails and building or breaking is allowed.
        if (onFoot.reached || (!mayBreak && !mayPlace)) return onFoot.route;
        walkOnly = false;
        Found any = searchOnce(MAX_NODES);
        lastReport += "; with building/breaking: "
                + (any.reached ? "REACHED" : "not reached") + " in " + visitedLast + " nodes";
        if (any.reached) return any.route;
        // Neither reached: prefer the partial walk, if there is one.
        return onFoot.route.isEmpty() ? any.route : onFoot.route;
    }

    private record Found(Deque<Step> route, boolean reached) {}

    private boolean walkOnly;

    private Found searchOnce(int maxNodes) {
        PriorityQueue<Node> open = new PriorityQueue<>();
        Long2DoubleOpenHashMap best = new Long2DoubleOpenHashMap();
        best.defaultReturnValue(Double.MAX_VALUE);
        Node first = new Node(start, 0, h(start), null, null);
        open.add(first);
        best.put(start.asLong(), 0.0);
        Node closest = first;
        double closestH = h(start);
        int visited = 0;
        // Reused across the whole search: no result list per expanded cell.
        List<Node> out = new ArrayList<>(12);
        while (!open.isEmpty() && visited < maxNodes) {
            Node n = open.poll();
            // Lazy deletion: this entry was superseded by a cheaper route.
            if (n.g > best.get(n.pos.asLong()) + 1e-9) continue;
            visited++;
            if (arrived(n.pos)) {
                visitedLast = visited;
                return new Found(route(n), true);
            }
            double hn = h(n.pos);
            if (hn < closestH) {
                closestH = hn;
                closest = n;
            }
            out.clear();
            neighbours(n, out);
            for (Node m : out) {
                long key = m.pos.asLong();
                double was = best.get(key);
                if (m.g < was - 1e-9) {
                    best.put(key, m.g);
                    open.add(m);
                }
            }
        }
        visitedLast = visited;
        // Cut off or enclosed: route to the closest cell if it is clearly
        // closer than the start.
        if (closest == first || closestH >= h(start) - 2.0) {
            return new Found(new ArrayDeque<>(), false);
        }
        return new Found(route(closest), false);
    }

    private Deque<Step> route(Node end) {
        Deque<Step> steps = new ArrayDeque<>();
        // The start node has no step, so the walk stops there and the route never holds it.
        for (Node n = end; n != null && n.step != null; n = n.parent) steps.addFirst(n.step);
        return steps;
    }

    private boolean arrived(BlockPos feet) {
        double dx = feet.getX() + 0.5 - target.x;
        double dz = feet.getZ() + 0.5 - target.z;
        // Radius is at least 0.8 so a cell centre can still match a target inside it.
        return Math.sqrt(dx * dx + dz * dz) <= Math.max(0.8, arrive)
                && Math.abs(feet.getY() - target.y) <= 1.5;
    }

    private double h(BlockPos p) {
        // Slightly inflated: close enough to the true cost, and far fewer
        // nodes expanded.
        return 1.3 * (Math.abs(p.getX() + 0.5 - target.x) + Math.abs(p.getZ() + 0.5 - target.z)
                + Math.abs(p.getY() - target.y) * 1.2);
    }

    /** Per-tick limit on searches, shared by all callers. */
    private static long budgetTick = Long.MIN_VALUE;
    private static int budgetUsed;
    /**
     * Synchronized and static, so the three-per-tick limit holds across all workers; a new tick
     * value resets the count.
     */
    static synchronized boolean budget(long now) {
        if (now != budgetTick) { budgetTick = now; budgetUsed = 0; }
        if (budgetUsed >= PER_TICK) return false;
        budgetUsed++;
        return true;
    }

    private boolean inBounds(BlockPos p) {
        return Math.abs(p.getX() - start.getX()) <= RADIUS
                && Math.abs(p.getZ() - start.getZ()) <= RADIUS
                && Math.abs(p.getY() - start.getY()) <= 24
                && level.inWorld(p);
    }

    private void neighbours(Node n, List<Node> out) {
        BlockPos p = n.pos;
        for (Direction d : SIDES) {
            BlockPos q = p.relative(d);
            if (!inBounds(q)) continue;

            boolean feetOpen = open(q);
            boolean headOpen = open(q.above());

            if (feetOpen && headOpen) {
                double door = doorCost(q) + doorCost(q.above());
                // Doors and gates never count as floor, so a path cannot stand on top of one.
                if (floor(q.below())) {
                    add(out, n, q, WALK + door, new Step(Kind.WALK, p, q, List.of(), null));
                } else {
                    BlockPos landing = landing(q);
                    if (landing != null) {
                        // Drops cost 1.5 plus 0.5 per block fallen: a 3-block drop costs 3.
                        add(out, n, landing, 1.5 + 0.5 * (q.getY() - landing.getY()) + door,
                                new Step(Kind.WALK, p, landing, List.of(), null));
                    }
                    if (!walkOnly && mayPlace && level.canPlaceScaffold(q.below())) {
                        add(out, n, q, BRIDGE + door, new Step(Kind.BRIDGE, p, q, List.of(), q.below()));
                    }
                }
            } else {
                // Something blocks the way. Either a single lip we can walk
                // up, or something to dig through.
                BlockPos up = q.above();
                // Stepping up needs two open cells above the lip and headroom above the current
                // cell, because the worker's head passes through it.
                if (!feetOpen && stepTop(q) && open(up) && open(up.above())
                        && open(p.above(2)) && inBounds(up)) {
                    add(out, n, up, STEP_UP + doorCost(up) + doorCost(up.above()),
                            new Step(Kind.WALK, p, up, List.of(), null));
                } else if (mayBreak && !walkOnly) {
                    List<BlockPos> through = new ArrayList<>(2);
                    // Breaking is tried only when no step-up fits; cells that are already open or
                    // openable add nothing to the cost.
                    double cost = breakAll(through, q, q.above());
                    if (cost >= 0 && floor(q.below())) {
                        add(out, n, q, WALK + cost, new Step(Kind.WALK, p, q, through, null));
                    }
                    // Or step onto it, breaking what is above.
                    if (!feetOpen && stepTop(q) && inBounds(up)) {
                        List<BlockPos> climb = new ArrayList<>(3);
                        double c2 = breakAll(climb, up, up.above(), p.above(2));
                        if (c2 >= 0) add(out, n, up, STEP_UP + c2,
                                new Step(Kind.WALK, p, up, climb, null));
                    }
                }
            }
        }

        // Pillar upward, while not far above the goal.
        BlockPos above = p.above();
        // Pillaring stops 4 blocks above the target height, so the search does not build endless
        // towers.
        if (!walkOnly && mayPlace && inBounds(above) && p.getY() < target.y + 4) {
            List<BlockPos> head = new ArrayList<>(2);
            // Open headroom makes the pillar cost the base price only; otherwise the blocks in the
            // way must be breakable.
            double c = open(p.above(2)) && open(above)
                    ? 0 : (mayBreak ? breakAll(head, above, p.above(2)) : -1);
            if (c >= 0) {
                add(out, n, above, PILLAR + c, new Step(Kind.PILLAR, p, above, head, null));
            }
        }

        // Dig straight down only when the goal is meaningfully below.
        BlockPos below = p.below();
        // Needs solid ground two below, so digging lands on a floor rather than into a cavity, and
        // the spot must be safe to drop into.
        if (!walkOnly && mayBreak && target.y < p.getY() - 0.5 && inBounds(below) && floor(below.below())
                && level.safeToDrop(below)) {
            List<BlockPos> floor = new ArrayList<>(1);
            double c = breakAll(floor, below);
            if (c >= 0) add(out, n, below, 2.0 + c, new Step(Kind.DIG_DOWN, p, below, floor, null));
        }
    }

    private void add(List<Node> out, Node from, BlockPos to, double cost, Step step) {
        // immutable because the Grid callbacks and relative calls may pass mutable positions that
        // would change under stored nodes.
        out.add(new Node(to.immutable(), from.g + cost, h(to), from, step));
    }

    private boolean open(BlockPos p) {
        return level.passable(p) || level.closedOpenable(p) || level.openDoorway(p);
    }

    private boolean floor(BlockPos p) {
        return level.hasFloor(p) && !level.isDoor(p);
    }

    private double doorCost(BlockPos p) {
        return level.closedOpenable(p) ? 0.5 : 0;
    }

    private boolean stepTop(BlockPos p) {
        return level.stepTop(p);
    }

    /** If dropping into this cell lands on a floor within three blocks, the
     *  foot position of that landing. Landing on a dangerous block is
     *  refused. */
    private BlockPos landing(BlockPos cell) {
        for (int k = 1; k <= 3; k++) {
            BlockPos feet = cell.below(k);
            // Any solid cell before a floor blocks the drop; the search goes at most three blocks
            // down.
            if (!level.passable(feet)) return null;
            if (level.hasFloor(feet.below())) {
                return level.dangerous(feet.below()) ? null : feet.immutable();
            }
        }
        return null;
    }

    /** Adds the cells that must be broken to {@code into}, returning their
     *  summed cost, or -1 if any of them can't be broken. */
    private double breakAll(List<BlockPos> into, BlockPos... cells) {
        double total = 0;
        for (BlockPos c : cells) {
            if (level.passable(c) || level.closedOpenable(c)) continue;
            double cost = breakCost(c);
            if (cost < 0) return -1;
            total += cost;
            into.add(c.immutable());
        }
        return total;
    }

    /** Cached cost of breaking one cell; -1 when it may not be broken. */
    private double breakCost(BlockPos c) {
        double[] cached = breakCost.get(c.asLong());
        if (cached != null) return cached[0];
        int ticks = level.breakTicks(c);
        double cost;
        if (ticks < 0 || ticks > MAX_BREAK_TICKS) {
            cost = -1;
        } else {
            // Example: 40 break ticks cost 4 + 5 = 9, or 45 when the block is hard and open to the
            // sky.
            cost = BREAK_BASE + ticks / 8.0;
            if (!level.softSurface(c) && level.exposed(c)) cost *= SURFACE_FACTOR;
        }
        breakCost.put(c.asLong(), new double[] { cost });
        return cost;
    }
}
