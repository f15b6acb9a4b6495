package com.prisato.task;

import com.prisato.blueprint.Blueprint;
import com.prisato.entity.order.WorkPartOrder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A region job: a box, a wall shell or a blueprint of cells. The cells are ordered into dependency
 * stages, and a cell becomes workable only once the cells it depends on are finished. Workers are
 * handed small "parts" of neighbouring ready cells near them.
 */
public class AreaTask {
    public enum Type { DIG, BUILD, BLUEPRINT, FARM, FLUID, HARVEST, STORAGE }

    /** WATER and LAVA fill cells; DRAIN removes fluid. */
    public enum Fluid { WATER, LAVA, DRAIN }

    public enum Shape { SQUARES, WALLS }

    private static final int WATER_SPACING = 9;
    private static final int MAX_DEFERRALS = 24;
    private static final int ZONE_DEFERRALS = 6;
    private static final int MAX_PART_CELLS = 5;
    private static final int SPREAD_RADIUS = 4;
    private static final int CANDIDATES = 16;
    private static final int MAX_AUDITS = 6;

    private final int id;
    private final Type type;
    private final Shape shape;
    private final Item item;
    private final boolean treesOnly;
    private final Fluid fluid;
    /** cell -> target state for BLUEPRINT areas; null for every procedural Type. */
    private final Map<BlockPos, BlockState> plan;
    /** For tree-felling tasks: base log -> the whole tree it belongs to. Null otherwise. */
    private final Map<BlockPos, Set<BlockPos>> felling;
    /** Ordering overrides for a blueprint: each given cell must come AFTER the cell it maps to. */
    private final Map<BlockPos, BlockPos> after;
    /** Set only for mines. */
    private BlockPos entrance;
    private BlockPos networkMin;
    private BlockPos networkMax;
    /** Mines only: the current corridor cells; null for every other task. */
    private volatile java.util.Set<BlockPos> corridor;
    /** World time the corridor was last computed. */
    private long networkAt = Long.MIN_VALUE / 2;
    /** Set whenever a cell finishes, cleared when the corridor is recomputed. */
    private boolean networkChanged = true;

    /** Workers currently on this task. */
    private int crew;

    public synchronized void joinCrew() { crew++; }

    public synchronized void leaveCrew() { if (crew > 0) crew--; }

    public synchronized int crew() { return crew; }

    /** How many workers the task should have; negative until set. */
    private double fairShare = -1.0;

    public synchronized void setFairShare(double n) { fairShare = n; }

    public synchronized double fairShare() { return fairShare; }

    /** Workers asked to leave this task, consumed one at a time. */
    private int releases;

    public synchronized void requestRelease(int n) { releases = Math.max(0, n); }

    public synchronized int pendingReleases() { return releases; }

    public synchronized boolean consumeRelease() {
        if (releases <= 0) return false;
        releases--;
        return true;
    }

    /** How often each cell has been worked on, and the cells that went over their limit. */
    private final Map<BlockPos, Integer> touches = new HashMap<>();
    private final Set<BlockPos> overWorked = new HashSet<>();

    /** Why each cell refused to build, for the player. */
    private final Map<BlockPos, String> unbuildable = new LinkedHashMap<>();

    /** Counts a touch on the cell; false once it has been touched more than {@code limit} times. */
    public synchronized boolean mayTouch(BlockPos cell, int limit) {
        // The touch is counted even when it is refused, so the count keeps climbing past the
        // limit.
        int n = touches.merge(cell, 1, Integer::sum);
        if (n > limit) {
            overWorked.add(cell);
            return false;
        }
        return true;
    }

    private final Map<BlockPos, Long> unstuckAt = new HashMap<>();
    private final Set<BlockPos> laneCells = new HashSet<>();

    /** At most one unstick per cell every 6000 ticks, within the cell's touch limit. */
    public synchronized boolean mayUnstick(BlockPos cell, long now, int limit) {
        Long last = unstuckAt.get(cell);
        // Within 6000 ticks of the last unstick a cell is refused before its touch is counted, so
        // refused calls do not use up its budget.
        if (last != null && now - last < Unstick.COOLDOWN) return false;
        if (!mayTouch(cell, limit)) return false;
        unstuckAt.put(cell, now);
        // Cells once unstuck are kept as lane cells, and this set is never cleared.
        laneCells.add(cell);
        return true;
    }

    public synchronized boolean laneKept(BlockPos cell) { return laneCells.contains(cell); }

    public synchronized List<BlockPos> laneCells() { return new ArrayList<>(laneCells); }

    /** Restore touch counts saved earlier so a reload cannot reset a cell's budget. */
    public synchronized void seedTouches(Map<BlockPos, Integer> earlier) { touches.putAll(earlier); }

    public synchronized Map<BlockPos, Integer> touches() { return new HashMap<>(touches); }

    public synchronized List<BlockPos> overWorked() { return new ArrayList<>(overWorked); }

    /** Cancel, remembering the cells that were still open. */
    public synchronized void cancelStarved() { leftover = new ArrayList<>(stageOf.keySet()); cancel(); }

    public synchronized List<BlockPos> leftover() { return leftover; }

    /** The cells a starved, cancelled task could not finish. */
    private List<BlockPos> leftover;

    public synchronized int remaining() {
        return Math.max(0, total - done);
    }

    /** Size of a rectangle/wall shell, used before the task exists. */
    public static int cellCount(Type type, Shape shape, BlockPos a, BlockPos b) {
        int sx = Math.abs(a.getX() - b.getX()) + 1;
        // Flat types count one layer whatever the corners' Y values are, matching the constructor,
        // which collapses Y to a's height.
        int sy = flat(type) ? 1 : Math.abs(a.getY() - b.getY()) + 1;
        int sz = Math.abs(a.getZ() - b.getZ()) + 1;
        // Only walls more than two cells wide on both axes have a hollow inside; thinner ones are
        // solid and fall through to the full box. For a 5x5 shell, 3 tall: (25 - 9) * 3 = 48
        // cells.
        if (shape == Shape.WALLS && sx > 2 && sz > 2) return (sx * sz - (sx - 2) * (sz - 2)) * sy;
        return sx * sy * sz;
    }

    private static boolean flat(Type type) {
        return type == Type.FARM || type == Type.HARVEST || type == Type.STORAGE;
    }

    public boolean replant() {
        return treesOnly;
    }

    /** Whether an (x,z) column belongs to this area under its shape. */
    private boolean included(int x, int z) {
        if (shape == Shape.SQUARES) return true;
        return x == min.getX() || x == max.getX() || z == min.getZ() || z == max.getZ();
    }

    private final BlockPos min;
    private final BlockPos max;

    // (x,z) packed into one long.
    private final java.util.Set<Long> waterColumns = new java.util.HashSet<>();

    /**
     * X goes in the high 32 bits and Z, masked to its unsigned low 32 bits, in the low half, so
     * negative Z cannot sign-extend over X. For example x=1, z=-1 packs to 0x00000001FFFFFFFF.
     */
    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    public boolean isWaterColumn(int x, int z) { return waterColumns.contains(column(x, z)); }

    /** Compute the tile center columns covering a farm area. Called from the FARM ctor. */
    private void computeWaterColumns() {
        int w = max.getX() - min.getX() + 1;
        int d = max.getZ() - min.getZ() + 1;
        // Tiles are WATER_SPACING wide from min; the last tile on each axis may be narrower. A
        // 20-wide farm gives tiles of 9, 9 and 2, with centres at offsets 4, 13 and 18.
        for (int tx = 0; tx * WATER_SPACING < w; tx++)
            for (int tz = 0; tz * WATER_SPACING < d; tz++) {
                int tw = Math.min(WATER_SPACING, w - tx * WATER_SPACING);
                int td = Math.min(WATER_SPACING, d - tz * WATER_SPACING);
                // Uses (tw - 1) / 2, so a tile of even width takes the lower of its two middle
                // columns; a 2-wide tile centres on its first column.
                int cx = min.getX() + tx * WATER_SPACING + (tw - 1) / 2;
                int cz = min.getZ() + tz * WATER_SPACING + (td - 1) / 2;
                waterColumns.add(column(cx, cz));
            }
    }

    /**
     * One dependency stage of the plan. BLUEPRINTs compile to up to two of these (clear top-down,
     * then build bottom-up); every procedural area is a single stage. Only ready cells may go to
     * workers; a cell becomes ready once the cells it waits on are finished.
     */
    private static final class Stage {
        final boolean topDown;
        final LinkedHashSet<BlockPos> ready = new LinkedHashSet<>();
        final Map<BlockPos, Integer> unmet = new HashMap<>();
        final Map<BlockPos, List<BlockPos>> dependents = new HashMap<>();
        /** Same-stage cells that must wait for this one through the after map. */
        final Map<BlockPos, List<BlockPos>> afterDependents = new HashMap<>();
        int open; // cells not yet finished

        Stage(boolean topDown) { this.topDown = topDown; }

        /**
         * A top-down stage waits on the cell above (clear from the top), a bottom-up stage on the
         * cell below (build from the ground).
         */
        BlockPos before(BlockPos p) { return topDown ? p.above() : p.below(); }
    }

    private final List<Stage> stages = new ArrayList<>();
    private final Map<BlockPos, Stage> stageOf = new HashMap<>();
    /** cell -> time its lease was last taken or renewed. */
    private final Map<BlockPos, Long> leases = new HashMap<>();
    private final Map<BlockPos, Integer> failures = new HashMap<>();
    private final Map<BlockPos, Integer> deferrals = new HashMap<>();
    private final Map<BlockPos, Long> notBefore = new HashMap<>();
    private int skipped;
    private int priority;
    /** cell -> the first time it was found unreachable, cleared once it is reachable again. */
    private final Map<BlockPos, Long> unreachableSince = new HashMap<>();
    private int audits;
    private boolean reachGated;
    /** Cells whose column was let go: finishing them no longer releases their column dependents. */
    private final Set<BlockPos> letGo = new HashSet<>();

    /** cell -> time until which it counts as unreachable. */
    private final Map<BlockPos, Long> unreachable = new HashMap<>();

    private long starvedSince = Long.MIN_VALUE;
    private final int total;
    private int done;
    private boolean cancelled;

    private final String label;
    private final boolean mixed;
    private Direction facing;
    private Boolean topHalf;

    private AreaTask(int id, Type type, Shape shape, Item item, boolean treesOnly, Fluid fluid,
                     Map<BlockPos, BlockState> plan, String label, BlockPos a, BlockPos b,
                     Predicate<BlockPos> needsClearing, Map<BlockPos, Set<BlockPos>> felling,
                     Map<BlockPos, BlockPos> after, boolean mixed) {
        this.mixed = mixed;
        this.felling = felling;
        this.after = after;
        this.id = id;
        this.type = type;
        this.shape = shape;
        this.item = item;
        this.treesOnly = treesOnly;
        this.fluid = fluid;
        this.plan = plan;
        this.label = label;
        // flat areas are single-Y layers; everything else is a 3D box from whatever Y corners you give.
        int ay = flat(type) ? a.getY() : Math.min(a.getY(), b.getY());
        int by = flat(type) ? a.getY() : Math.max(a.getY(), b.getY());
        this.min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(ay, by), Math.min(a.getZ(), b.getZ()));
        this.max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(ay, by), Math.max(a.getZ(), b.getZ()));
        if (type == Type.FARM) computeWaterColumns();
        this.total = populate(needsClearing);
    }

    /** Build an area. For DIG/FLUID a and b are 3D corners; for the flat types only (x,z) matter. */
    public static AreaTask box(int id, Type type, Shape shape, Item item, boolean treesOnly, BlockPos a, BlockPos b) {
        return new AreaTask(id, type, shape, item, treesOnly, null, null, "", a, b, null, null, null, false);
    }

    public static AreaTask fluid(int id, Fluid fluid, Shape shape, BlockPos a, BlockPos b) {
        return new AreaTask(id, Type.FLUID, shape, null, false, fluid, null, fluid.name().toLowerCase(),
                a, b, null, null, null, false);
    }

    public static AreaTask blueprint(int id, String name, Map<BlockPos, BlockState> plan) {
        return blueprint(id, name, plan, p -> true);
    }

    /**
     * A blueprint area. {@code needsClearing} tells which air cells of the plan still hold something;
     * the others count as done from the start.
     */
    public static AreaTask blueprint(int id, String name, Map<BlockPos, BlockState> plan, Predicate<BlockPos> needsClearing) {
        BlockPos lo = null, hi = null;
        for (BlockPos p : plan.keySet()) if (lo == null) { lo = hi = p; } else {
            lo = new BlockPos(Math.min(lo.getX(), p.getX()), Math.min(lo.getY(), p.getY()), Math.min(lo.getZ(), p.getZ()));
            hi = new BlockPos(Math.max(hi.getX(), p.getX()), Math.max(hi.getY(), p.getY()), Math.max(hi.getZ(), p.getZ()));
        }
        if (lo == null) lo = hi = BlockPos.ZERO; // empty plan: nothing to build
        return new AreaTask(id, Type.BLUEPRINT, Shape.SQUARES, null, false, null, plan, name, lo, hi, needsClearing, null, null, false);
    }

    /** A blueprint whose order has extra requirements (see the after field). */
    public static AreaTask blueprint(int id, String name, Map<BlockPos, BlockState> plan, Map<BlockPos, BlockPos> after) {
        AreaTask base = blueprint(id, name, plan, p -> true);
        return new AreaTask(id, Type.BLUEPRINT, Shape.SQUARES, null, false, null, plan, name, base.min, base.max,
                p -> true, null, after, false);
    }

    /**
     * A mine: a blueprint whose cells all share one stage, reached through a corridor from
     * {@code entrance} routed within the network box. Its parts are gated on reachability.
     */
    public static AreaTask mine(int id, String name, Map<BlockPos, BlockState> plan, Map<BlockPos, BlockPos> after,
                                BlockPos entrance, BlockPos networkMin, BlockPos networkMax) {
        BlockPos lo = null, hi = null;
        for (BlockPos p : plan.keySet()) if (lo == null) { lo = hi = p; } else {
            lo = new BlockPos(Math.min(lo.getX(), p.getX()), Math.min(lo.getY(), p.getY()), Math.min(lo.getZ(), p.getZ()));
            hi = new BlockPos(Math.max(hi.getX(), p.getX()), Math.max(hi.getY(), p.getY()), Math.max(hi.getZ(), p.getZ()));
        }
        if (lo == null) lo = hi = BlockPos.ZERO;
        AreaTask task = new AreaTask(id, Type.BLUEPRINT, Shape.SQUARES, null, false, null, plan, name, lo, hi,
                null, null, after, true);
        task.entrance = entrance;
        task.networkMin = networkMin;
        task.networkMax = networkMax;
        task.corridor = new java.util.HashSet<>();
        task.reachGated = true;
        return task;
    }

    public java.util.Set<BlockPos> corridor() { return corridor; }

    public BlockPos entrance() { return entrance; }

    public BlockPos networkMin() { return networkMin; }

    public BlockPos networkMax() { return networkMax; }

    public void setCorridor(java.util.Set<BlockPos> cells, long now) {
        this.corridor = cells;
        this.networkAt = now;
        this.networkChanged = false;
    }

    /** The corridor needs recomputing: cells changed and it is at least {@code maxAge} old, or it is 200 ticks old. */
    public boolean networkStale(long now, long maxAge) {
        // Either rule starts a recompute only for mines, because only they have a corridor; other
        // tasks are never stale.
        return corridor != null && (networkChanged && now - networkAt >= maxAge || now - networkAt >= 200L);
    }

    /** A felling task: each tree is felled from the lowest logs of its trunk. */
    public static AreaTask trees(int id, String name, List<Set<BlockPos>> trees) {
        Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
        Map<BlockPos, Set<BlockPos>> felling = new HashMap<>();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (Set<BlockPos> tree : trees) {
            int base = Integer.MAX_VALUE;
            for (BlockPos log : tree) base = Math.min(base, log.getY());
            for (BlockPos log : tree) {
                if (log.getY() == base) { plan.put(log, air); felling.put(log, tree); }
            }
        }
        AreaTask look = blueprint(id, name, plan, p -> true);
        return new AreaTask(id, Type.BLUEPRINT, Shape.SQUARES, null, false, null, plan, name,
                look.min, look.max, p -> true, felling, null, false);
    }

    /** The whole tree a felling cell belongs to, or null. */
    public Set<BlockPos> tree(BlockPos cell) { return felling == null ? null : felling.get(cell); }

    /** Adds cells to a stage, wiring each to the cell before it in its column and to its after cell. */
    private void register(Stage st, Collection<BlockPos> cells) {
        // Every cell gets its stage before any edge is wired, because the second pass asks stageOf
        // whether the neighbour is in this same stage.
        for (BlockPos p : cells) {
            stageOf.put(p, st);
            st.open++;
        }
        for (BlockPos p : cells) {
            int needs = 0;
            BlockPos column = st.before(p);
            // Only a neighbour in the same stage counts. The top or bottom cell of a column, or
            // one whose neighbour lies in another stage, starts ready.
            if (stageOf.get(column) == st) {
                st.dependents.computeIfAbsent(column, k -> new ArrayList<>()).add(p);
                needs++;
            }
            BlockPos other = after == null ? null : after.get(p);
            // If the after cell is also the column neighbour, the edge is counted once; otherwise
            // unmet would need two releases from the same finish.
            if (other != null && !other.equals(column) && stageOf.get(other) == st) {
                st.afterDependents.computeIfAbsent(other, k -> new ArrayList<>()).add(p);
                needs++;
            }
            // unmet holds the number of finishes a cell still waits for: 0, 1 or 2. Cells with
            // none go straight to ready.
            if (needs > 0) st.unmet.put(p, needs);
            else st.ready.add(p);
        }
    }

    /** Builds the stages and returns the total cell count. */
    private int populate(Predicate<BlockPos> needsClearing) {
        int count = 0;
        // Mines put every cell, air or not, into one top-down stage. They take no clearing
        // predicate, so nothing counts as done up front.
        if (type == Type.BLUEPRINT && mixed) {
            List<BlockPos> all = new ArrayList<>(plan.keySet());
            Stage st = new Stage(true);
            stages.add(st);
            register(st, all);
            return all.size();
        }
        if (type == Type.BLUEPRINT) {
            List<BlockPos> clear = new ArrayList<>();
            List<BlockPos> build = new ArrayList<>();
            for (Map.Entry<BlockPos, BlockState> e : plan.entrySet()) {
                // Air cells that are already clear are counted in total and also in done, so
                // remaining() drops them from the start.
                count++;
                if (!e.getValue().isAir()) {
                    build.add(e.getKey());
                    continue;
                }
                if (needsClearing != null && !needsClearing.test(e.getKey())) {
                    done++; // already clear
                    continue;
                }
                clear.add(e.getKey());
            }
            // The clear stage is added before the build stage. currentStage() walks stages in list
            // order, so clearing comes first.
            if (!clear.isEmpty()) {
                Stage st = new Stage(true);
                stages.add(st);
                register(st, clear);
            }
            if (!build.isEmpty()) {
                Stage st = new Stage(false);
                stages.add(st);
                register(st, build);
            }
        } else {
            // Digging and draining work from the top down; building, filling, farm, harvest and
            // storage work from the ground up.
            boolean topDown = type == Type.DIG || (type == Type.FLUID && fluid == Fluid.DRAIN);
            List<BlockPos> cells = new ArrayList<>();
            for (int x = min.getX(); x <= max.getX(); x++)
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    if (!included(x, z)) continue;
                    for (int y = min.getY(); y <= max.getY(); y++) {
                        cells.add(new BlockPos(x, y, z));
                        count++;
                    }
                }
            Stage st = new Stage(topDown);
            stages.add(st);
            register(st, cells);
        }
        return count;
    }

    /** Open (ready or waiting) cells that match. */
    public int countMatching(Predicate<BlockPos> condition) {
        int n = 0;
        for (Stage st : stages) {
            for (BlockPos pos : st.ready) if (condition.test(pos)) n++;
            for (BlockPos pos : st.unmet.keySet()) if (condition.test(pos)) n++;
        }
        return n;
    }

    public boolean anyMatching(Predicate<BlockPos> condition) {
        for (Stage st : stages) {
            for (BlockPos pos : st.ready) if (condition.test(pos)) return true;
            for (BlockPos pos : st.unmet.keySet()) if (condition.test(pos)) return true;
        }
        return false;
    }

    public void setAlignment(Direction facing, Boolean topHalf) {
        this.facing = facing;
        this.topHalf = topHalf;
    }

    public Direction facing() { return facing; }

    public Boolean topHalf() { return topHalf; }

    public int id() { return id; }

    public Type type() { return type; }

    public Shape shape() { return shape; }

    public Item item() { return item; }

    public boolean treesOnly() { return treesOnly; }

    public Fluid fluid() { return fluid; }

    /** Planned block for a BLUEPRINT cell, or null for a procedurally-typed task. */
    public BlockState planned(BlockPos pos) {
        return plan == null ? null : plan.get(pos);
    }

    public String label() { return label; }

    public BlockPos min() { return min; }

    public BlockPos max() { return max; }

    public int total() { return total; }

    public int done() { return done; }

    public boolean isCancelled() { return cancelled; }

    /** Drop this task: give up every cell. */
    public void cancel() {
        cancelled = true;
        stages.clear();
        stageOf.clear();
        leases.clear();
        notBefore.clear();
        deferrals.clear();
        letGo.clear();
    }

    /**
     * Cancelled tasks count as complete even with cells left; cancel() keeps done as it was.
     */
    public boolean isComplete() { return cancelled || done >= total; }

    public synchronized void markDone(int n) { done = Math.min(total, done + n); }

    /**
     * The stage being worked: the first open stage with ready cells, unless an earlier open stage
     * still has leases out; otherwise the first open stage.
     */
    private Stage currentStage() {
        Stage stuck = null;
        for (Stage st : stages) {
            if (st.open <= 0) continue;
            // A later stage is served only while this one has no ready cells and no leases out.
            // Cells of an earlier stage still leased keep the later stages waiting.
            if (!st.ready.isEmpty()) return st;
            if (stuck == null) {
                stuck = st;
                if (anyLeaseIn(st)) return st;
            }
        }
        // May return a stage with open cells but no ready ones, all waiting on dependencies;
        // hasOpenWork is still true then, but hasParts is false.
        return stuck;
    }

    private boolean anyLeaseIn(Stage st) {
        for (BlockPos held : leases.keySet()) if (stageOf.get(held) == st) return true;
        return false;
    }

    public synchronized boolean hasOpenWork() {
        if (cancelled) return false;
        return currentStage() != null;
    }

    /** Whether the current stage has ready cells. */
    public synchronized boolean hasParts(long now) {
        if (cancelled) return false;
        Stage st = currentStage();
        return st != null && !st.ready.isEmpty();
    }

    private boolean available(BlockPos p, long now) {
        Long until = notBefore.get(p);
        return until == null || until <= now;
    }

    private record Candidate(BlockPos pos, double distance) {}

    /**
     * Pick the next part, or null when nothing is free right now: up to a few connected ready cells
     * on one layer, starting from a near cell away from other leased cells.
     */
    public synchronized List<BlockPos> nextPart(Vec3 worker, long now, Predicate<BlockPos> reachable, Predicate<BlockPos> affordable) {
        return nextPart(worker, now, reachable, affordable, true);
    }

    private List<BlockPos> nextPart(Vec3 worker, long now, Predicate<BlockPos> reachable, Predicate<BlockPos> affordable, boolean patient) {
        List<BlockPos> part = pickPart(worker, now, reachable, affordable, patient);
        // nothing available now, but some ready cells are only waiting out a delay: take them anyway.
        if (part == null && hasWaitingCells(now)) part = pickPart(worker, now, reachable, affordable, true, true);
        if (part != null) lastServed = now;
        return part;
    }

    private boolean hasWaitingCells(long now) {
        Stage st = currentStage();
        if (st == null) return false;
        for (BlockPos p : st.ready) {
            Long until = notBefore.get(p);
            if (until != null && until > now) return true;
        }
        return false;
    }

    /** Ticks since a part was last handed out, or since first asked if none ever was. */
    public synchronized long waitedFor(long now) {
        // firstSeen is set on the first call and never reset, so before any part is served the
        // wait counts from the first time this was asked.
        if (lastServed >= 0) return now - lastServed;
        if (firstSeen < 0) firstSeen = now;
        return now - firstSeen;
    }

    private long lastServed = -1;
    private long firstSeen = -1;

    private List<BlockPos> pickPart(Vec3 worker, long now, Predicate<BlockPos> reachable, Predicate<BlockPos> affordable, boolean patient) {
        return pickPart(worker, now, reachable, affordable, patient, false);
    }

    /** {@code any}: ignore the notBefore delays. */
    private List<BlockPos> pickPart(Vec3 worker, long now, Predicate<BlockPos> reachable, Predicate<BlockPos> affordable, boolean patient, boolean any) {
        if (!hasParts(now)) return null;
        // With any set, available() compares each delay with Long.MAX_VALUE, so every notBefore
        // entry has passed.
        long windowTime = any ? Long.MAX_VALUE : now;
        Stage st = currentStage();
        boolean gateAll = reachGated && reachable != null;
        List<BlockPos> unpaid = null;
        List<Candidate> picked = new ArrayList<>();
        int usable = 0;
        if (gateAll) {
            // nearest first, testing reachability on a bounded number of cells
            List<Candidate> all = new ArrayList<>();
            for (BlockPos p : st.ready) {
                if (!available(p, windowTime)) continue;
                // Cells the worker cannot pay for are not offered. They are collected so their
                // column dependents can be let go below, and the rest of the area is not held back
                // behind them.
                if (affordable != null && !affordable.test(p)) { (unpaid == null ? (unpaid = new ArrayList<>()) : unpaid).add(p); continue; }
                all.add(new Candidate(p, p.distToCenterSqr(worker.x, worker.y, worker.z)));
            }
            all.sort(Comparator.comparingDouble(Candidate::distance));
            int tested = 0;
            for (Candidate c : all) {
                // At most 48 reachability tests per call, starting with the nearest; a cell found
                // unreachable is not retested for 20 ticks.
                if (picked.size() >= CANDIDATES || tested >= 48) break;
                Long until = unreachable.get(c.pos());
                if (until != null && until > now) continue;
                tested++;
                if (reachable.test(c.pos())) {
                    unreachable.remove(c.pos());
                    unreachableSince.remove(c.pos());
                    picked.add(c);
                } else {
                    unreachable.put(c.pos(), now + 20L);
                    unreachableSince.putIfAbsent(c.pos(), now);
                }
            }
            usable = picked.size();
        } else {
            // A max-heap on distance, so peek() is the farthest of the kept cells and gets swapped
            // out for any nearer one. It keeps the CANDIDATES nearest.
            PriorityQueue<Candidate> nearest = new PriorityQueue<>((c1, c2) -> Double.compare(c2.distance(), c1.distance()));
            for (BlockPos p : st.ready) {
                if (!available(p, windowTime)) continue;
                if (affordable != null && !affordable.test(p)) { (unpaid == null ? (unpaid = new ArrayList<>()) : unpaid).add(p); continue; }
                usable++;
                double d = p.distToCenterSqr(worker.x, worker.y, worker.z);
                if (nearest.size() < CANDIDATES) nearest.add(new Candidate(p, d));
                else if (d < nearest.peek().distance()) { nearest.poll(); nearest.add(new Candidate(p, d)); }
            }
            picked.addAll(nearest);
            // prefer the near cells that are reachable, if any are
            if (reachable != null && picked.size() > 1) {
                List<Candidate> walking = new ArrayList<>(picked.size());
                for (Candidate c : picked) if (reachable.test(c.pos())) walking.add(c);
                // If none of the near cells is reachable, the unfiltered set is kept, so an
                // ungated task still hands out work.
                if (!walking.isEmpty()) picked = walking;
            }
        }
        if (unpaid != null) for (BlockPos p : unpaid) letGoOfColumn(st, p);
        if (picked.isEmpty()) {
            boolean freed = false;
            if (gateAll) {
                // cells unreachable for long enough stop holding back the cells that wait on their column
                for (Map.Entry<BlockPos, Long> e : new ArrayList<>(unreachableSince.entrySet())) {
                    // A cell is let go only after 200 ticks unreachable, while still ready, if
                    // something waits on its column and nothing waits on it through the after map.
                    // Cells with after dependents are never released early.
                    if (now - e.getValue() >= 200L && st.ready.contains(e.getKey())
                            && st.dependents.containsKey(e.getKey()) && !st.afterDependents.containsKey(e.getKey())) {
                        letGoOfColumn(st, e.getKey());
                        freed = true;
                    }
                }
            }
            // Retries only once, with patient false, and only if letting go may have opened new
            // cells; otherwise there is nothing new to find and null is returned.
            return (unpaid == null && !freed) || !patient ? null : pickPart(worker, now, reachable, affordable, false);
        }
        BlockPos start = null;
        double best = Double.MAX_VALUE;
        for (Candidate c : picked) {
            // Squared distance plus the crowd penalty. A leased cell 1 column away adds (4 + 1 -
            // 1) * 18 = 72, equal to being about 8.5 blocks farther.
            double score = c.distance() + crowdPenalty(c.pos());
            if (score < best) {
                best = score;
                start = c.pos();
            }
        }
        // grow the part over same-layer neighbours that are ready too
        int want = Math.max(1, Math.min(MAX_PART_CELLS, usable));
        List<BlockPos> part = new ArrayList<>(want);
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty() && part.size() < want) {
            BlockPos p = queue.poll();
            part.add(p);
            // Grows only to horizontal neighbours, so a part stays on one layer.
            for (BlockPos n : new BlockPos[]{p.east(), p.west(), p.north(), p.south()}) {
                if (st.ready.contains(n) && available(n, windowTime) && seen.add(n)
                        && (affordable == null || affordable.test(n)) && (!gateAll || reachableCached(n, now, reachable))) {
                    queue.add(n);
                }
            }
        }
        for (BlockPos p : part) {
            // Handed-out cells leave ready and hold a lease until finished, returned, deferred or
            // expired.
            st.ready.remove(p);
            leases.put(p, now);
        }
        return part;
    }

    private boolean reachableCached(BlockPos p, long now, Predicate<BlockPos> reachable) {
        Long until = unreachable.get(p);
        if (until != null && until > now) return false;
        if (reachable.test(p)) {
            unreachable.remove(p);
            return true;
        }
        unreachable.put(p, now + 20L);
        return false;
    }

    public boolean reachGated() { return reachGated; }

    public synchronized int leaseCount() { return leases.size(); }

    /** True once {@code emptyAndBlocked} has held continuously for more than {@code holdFor} ticks. */
    public synchronized boolean starved(long now, long holdFor, boolean emptyAndBlocked) {
        if (!emptyAndBlocked) {
            starvedSince = Long.MIN_VALUE;
            return false;
        }
        if (starvedSince == Long.MIN_VALUE) starvedSince = now;
        return now - starvedSince > holdFor;
    }

    /** Extra score for a cell close to cells already leased, so workers spread out. */
    private double crowdPenalty(BlockPos p) {
        double penalty = 0;
        for (BlockPos held : leases.keySet()) {
            int d = Math.abs(held.getX() - p.getX()) + Math.abs(held.getZ() - p.getZ());
            // Only leases within 2 layers count, so workers on far-apart floors do not push each
            // other away.
            if (d <= SPREAD_RADIUS && Math.abs(held.getY() - p.getY()) <= 2) penalty += (SPREAD_RADIUS + 1 - d) * 18.0;
        }
        return penalty;
    }

    public synchronized void renew(Collection<BlockPos> held, long now) {
        // Only renews leases that still exist; a lease that expired or was returned is not
        // revived.
        for (BlockPos p : held) if (leases.containsKey(p)) leases.put(p, now);
    }

    /** Drop leases older than {@code maxAge}, returning their cells to ready. */
    public synchronized void expireLeases(long now, long maxAge) {
        for (Iterator<Map.Entry<BlockPos, Long>> it = leases.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BlockPos, Long> e = it.next();
            if (now - e.getValue() > maxAge) {
                Stage st = stageOf.get(e.getKey());
                // An expired cell goes back to ready only if it is still open; a finished cell has
                // no stage any more.
                if (st != null) st.ready.add(e.getKey());
                it.remove();
            }
        }
    }

    /** Mark a cell finished: clear it from the frontier and promote the work waiting on it. */
    public synchronized void finish(BlockPos pos) {
        // Removing the stage first makes a second finish of the same cell a no-op, so done is
        // never counted twice.
        Stage st = stageOf.remove(pos);
        if (st == null) return; // already finished, or never this task's
        networkChanged = true;
        st.open--;
        st.ready.remove(pos);
        st.unmet.remove(pos);
        // For a let-go cell, the column dependents were already released; releasing them again
        // would take another count off a cell that also waits on an after edge.
        boolean freeFall = letGo.remove(pos);
        // a let-go cell already released its column dependents.
        if (!freeFall) release(st, st.dependents.remove(pos));
        else st.dependents.remove(pos);
        release(st, st.afterDependents.remove(pos));
        leases.remove(pos);
        unreachable.remove(pos);
        failures.remove(pos);
        deferrals.remove(pos);
        notBefore.remove(pos);
        markDone(1);
    }

    /** Clear dependency edges on a wait list, promoting cells whose last dependency it was. */
    private void release(Stage st, List<BlockPos> waiting) {
        if (waiting == null) return;
        for (BlockPos d : waiting) {
            Integer left = st.unmet.get(d);
            // A missing entry means the cell is already ready or finished, so a repeat release
            // does nothing.
            if (left == null) continue; // already promoted to ready
            if (left <= 1) {
                st.unmet.remove(d);
                st.ready.add(d);
            } else st.unmet.put(d, left - 1);
        }
    }

    /**
     * Free the column dependents of a cell before it is finished. The cell itself stays open.
     */
    private void letGoOfColumn(Stage st, BlockPos cell) {
        // letGo.add makes this act once per cell; later calls leave the dependents' counts alone.
        if (letGo.add(cell)) release(st, st.dependents.get(cell));
    }

    private int lastDone = -1;
    private long lastProgress = Long.MIN_VALUE;

    /** True when nothing was finished for more than {@code limit} ticks while leases were out. */
    public synchronized boolean stalled(long now, long limit) {
        // While no leases are out the clock keeps being reset, so a task with no one on it is
        // never reported stalled.
        if (done == lastDone && lastProgress != Long.MIN_VALUE) {
            if (leases.isEmpty()) {
                lastProgress = now;
                return false;
            }
            return now - lastProgress > limit;
        }
        lastDone = done;
        lastProgress = now;
        return false;
    }

    /** Defer every leased cell. */
    public synchronized void releaseAll(long now) {
        // Copies the keys first because defer removes from leases while the loop runs.
        for (BlockPos cell : new ArrayList<>(leases.keySet())) defer(cell, now);
        // Resets the stall clock so the same stall is not reported again right after everything
        // was released.
        lastProgress = now;
    }

    /** Whether an open cell of this task is to be filled with a block or fluid. */
    public boolean isPendingFill(BlockPos p) {
        // Only open cells count; a finished or skipped cell never needs filling.
        if (!stageOf.containsKey(p)) return false;
        if (type == Type.BUILD || type == Type.STORAGE) return true;
        if (type == Type.FLUID) return fluid != Fluid.DRAIN;
        if (type == Type.BLUEPRINT) {
            BlockState want = plan.get(p);
            return want != null && !want.isAir();
        }
        return false;
    }

    public int priority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }

    /** Distance from a point to the area's box; 0 inside. */
    public double distanceTo(Vec3 p) {
        double dx = Math.max(Math.max(min.getX() - p.x, 0.0), p.x - (max.getX() + 1));
        double dy = Math.max(Math.max(min.getY() - p.y, 0.0), p.y - (max.getY() + 1));
        double dz = Math.max(Math.max(min.getZ() - p.z, 0.0), p.z - (max.getZ() + 1));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private int lastAuditWrong = Integer.MAX_VALUE;

    private void forEachCell(Consumer<BlockPos> action) {
        if (plan != null) {
            plan.keySet().forEach(action);
            return;
        }
        for (int x = min.getX(); x <= max.getX(); x++)
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                if (!included(x, z)) continue;
                for (int y = min.getY(); y <= max.getY(); y++) action.accept(new BlockPos(x, y, z));
            }
    }

    /**
     * Re-checks every loaded cell against the world and reopens the ones that still need work, as
     * long as each audit finds fewer of them than the last.
     */
    public synchronized boolean audit(ServerLevel level) {
        // Gives up after MAX_AUDITS rounds and skips prioritized tasks, farms and harvests.
        if (audits >= MAX_AUDITS || cancelled || priority != 0 || type == Type.FARM || type == Type.HARVEST) return false;
        WorkPartOrder probe = WorkPartOrder.probe(this);
        List<BlockPos> wrong = new ArrayList<>();
        forEachCell(p -> { if (level.hasChunkAt(p) && probe.needsWorkAt(level, p)) wrong.add(p); });
        if (wrong.isEmpty()) return false;
        // An audit must find fewer wrong cells than the one before; an equal or larger count stops
        // re-auditing, so two work loops cannot fight forever.
        if (wrong.size() >= lastAuditWrong) return false; // no longer converging
        audits++;
        lastAuditWrong = wrong.size();
        // The reopened cells form a new stage after the others, ordered the same way as the task's
        // procedural stage.
        Stage st = new Stage(type == Type.DIG || (type == Type.FLUID && fluid == Fluid.DRAIN));
        stages.add(st);
        register(st, wrong);
        // Only the cells that reopened are taken back off done; budgets, failures and reachability
        // are reset so those cells start fresh.
        done = Math.max(0, done - wrong.size());
        skipped = 0;
        deferrals.clear();
        touches.clear();
        overWorked.clear();
        failures.clear();
        unreachable.clear();
        unreachableSince.clear();
        return true;
    }

    public int skipped() { return skipped; }

    public synchronized void noteUnbuildable(BlockPos cell, String why) {
        // At most 256 reasons are kept, and only the first reason for a cell; immutable() keeps a
        // mutable position from changing the key later.
        if (cell != null && why != null && unbuildable.size() < 256) unbuildable.putIfAbsent(cell.immutable(), why);
    }

    public synchronized Map<BlockPos, String> unbuildable() { return new LinkedHashMap<>(unbuildable); }

    /**
     * Put a cell back with a growing delay; after too many deferrals it is skipped and counted as finished.
     */
    public synchronized void defer(BlockPos cell, long now) {
        Stage st = stageOf.get(cell);
        if (st == null) return;
        leases.remove(cell);
        int times = deferrals.merge(cell, 1, Integer::sum);
        // Prioritized tasks give up on a cell after ZONE_DEFERRALS retries instead of
        // MAX_DEFERRALS. A skipped cell is still finished, so the cells waiting on it are
        // released.
        if (times > (priority == 0 ? MAX_DEFERRALS : ZONE_DEFERRALS)) {
            skipped++;
            finish(cell);
            return;
        }
        // The delay grows by 10 ticks per deferral and stops at 6: 30 ticks after the first, up to
        // 80 from the sixth on.
        notBefore.put(cell, now + 20L + 10L * Math.min(times, 6));
        st.ready.add(cell);
    }

    /** Put a cell back until {@code until}, freeing the cells waiting on its column meanwhile. */
    public synchronized void deferFree(BlockPos cell, long until) {
        Stage st = stageOf.get(cell);
        if (st == null) return;
        // The cell stays open and ready, but the cells above or below it no longer wait for it
        // while it sits out its delay.
        letGoOfColumn(st, cell);
        leases.remove(cell);
        notBefore.put(cell, until);
        st.ready.add(cell);
    }

    private long warnedAt = Long.MIN_VALUE / 2;

    public synchronized boolean warnReady(long now) {
        return now - warnedAt > 1200L;
    }

    /** Items still needed for the open cells that need work, preferring the option most owned. */
    public synchronized Map<Item, Integer> remainingNeeds(ServerLevel level, Map<Item, Integer> owned) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        if (type != Type.BUILD && type != Type.BLUEPRINT && type != Type.STORAGE) return out;
        WorkPartOrder probe = WorkPartOrder.probe(this);
        for (BlockPos p : new ArrayList<>(stageOf.keySet())) {
            if (!level.hasChunkAt(p) || !probe.needsWorkAt(level, p)) continue;
            if (type == Type.BLUEPRINT) {
                BlockState want = plan.get(p);
                if (want != null && !want.isAir()) {
                    List<Item> options = Blueprint.costOptions(want);
                    int n = Blueprint.costCount(want);
                    if (!options.isEmpty() && n > 0) {
                        // Starts from the first option and only switches for one strictly more
                        // owned, so ties keep the earlier option.
                        Item chosen = options.get(0);
                        for (Item option : options) {
                            if (owned.getOrDefault(option, 0) > owned.getOrDefault(chosen, 0)) chosen = option;
                        }
                        out.merge(chosen, n, Integer::sum);
                    }
                }
                continue;
            }
            if (item != null) out.merge(item, 1, Integer::sum);
        }
        return out;
    }

    public boolean warnDue(long gameTime) {
        // Checks and resets warnedAt together. warnReady uses the same timestamp, with a 1200-tick
        // window that matches this one.
        if (gameTime - warnedAt > 20 * 60) { warnedAt = gameTime; return true; } // ~1/min
        return false;
    }

    /**
     * Return the unfinished cells of a part. On failure the first cell is charged; after three
     * failures it is skipped and counted as finished.
     */
    public synchronized void returnPart(List<BlockPos> remaining, boolean failed) {
        if (cancelled || remaining.isEmpty()) return;
        boolean first = true;
        for (BlockPos p : remaining) {
            Stage st = stageOf.get(p);
            if (st == null) continue;
            leases.remove(p);
            // Only the first cell of a failed part counts a failure; the rest go back to ready
            // uncharged. The third failure of a cell skips it and finishes it.
            if (failed && first && failures.merge(p, 1, Integer::sum) >= 3) {
                skipped++;
                finish(p);
            } else st.ready.add(p);
            // Set after every open cell, even one just finished here, so only the first open cell
            // listed can ever be charged.
            first = false;
        }
    }
}
