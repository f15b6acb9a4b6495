package com.prisato.task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * The planned mine: a descending ramp around an inset ring of the site, with
 * a main drift at every station and optional branches off each drift. Every
 * line is a list of wide Steps carrying their dig cells, floors, timber
 * posts/beams and walkable cells.
 */
public final class MineLayout {
    public static final int OPTIONS = 8;    // 4 start corners x 2 directions
    private static final int FRAME_EVERY = 4;   // ramp steps framed with timber
    public static final int LEVEL_GAP = 6;
    static final int ROOF = 5;  // rock kept between a drift and the surface
    private static final int WALL = 2;  // ring inset from the site edge

    public static final int MIN_SIZE = 14;

    public enum Kind { RAMP, MAIN, BRANCH }

    /** One 3-wide step of a line. */
    public record Step(BlockPos feet, List<BlockPos> cells, List<BlockPos> floors,
            List<BlockPos> posts, List<BlockPos> beams, BlockPos edge, List<BlockPos> walk) {}

    /** One dig line: the ramp, a main drift off a station, or a branch off a drift. */
    public static final class Line {
        public final Kind kind;
        /** the position this drift/branch hangs off (null for the ramp). */
        public final BlockPos attach;
        public final List<Step> steps = new ArrayList<>();
        Line(Kind kind, BlockPos attach) {
            this.kind = kind;  this.attach = attach;
        }
        /** the line's floor level (Integer.MIN_VALUE for the ramp). */
        public int level = Integer.MIN_VALUE;
    }

    public final List<Line> lines = new ArrayList<>();
    /** the feet of every step of every line. */
    public final Set<BlockPos> walkway = new LinkedHashSet<>();
    /** the deepest station on the ramp. */
    public BlockPos entry;
    /** the top of the ramp. */
    public BlockPos entrance;
    public int level = Integer.MIN_VALUE;
    /** the bounding box of all dug cells, padded below and above. */
    public BlockPos boxMin, boxMax;

    public final List<Integer> levels = new ArrayList<>();

    private MineLayout() {}

    public static Step wide(BlockPos feet, int dx, int dz, boolean sloped, boolean frame) {
        int px = -dz, pz = dx;  // perpendicular to travel = the step's width
        List<BlockPos> cells = new ArrayList<>(9), floors = new ArrayList<>(3),
                posts = new ArrayList<>(4), beams = new ArrayList<>(3), walk = new ArrayList<>(3);
        for (int lat = -1; lat <= 1; lat++) {
            BlockPos base = feet.offset(px * lat, 0, pz * lat);
            walk.add(base);  floors.add(base.below());
            for (int h = 0; h < 3; h++) cells.add(base.above(h));
        }
        if (frame) {
            for (int side = -1; side <= 1; side += 2) {
                BlockPos base = feet.offset(px * side, 0, pz * side);
                posts.add(base);  posts.add(base.above());
                if (sloped) beams.add(base.above(2)); // one beam on top of each post
            }
            if (!sloped) for (int lat = -1; lat <= 1; lat++) // one beam spanning the width
                beams.add(feet.offset(px * lat, 2, pz * lat));
        }
        return new Step(feet, cells, floors, posts, beams, feet.offset(px, 0, pz), walk);
    }

    /** ring corner: a 3x3, 3-high landing. */
    static Step landing(BlockPos feet) {
        List<BlockPos> cells = new ArrayList<>(27), floors = new ArrayList<>(9),
                walk = new ArrayList<>(9);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos base = feet.offset(dx, 0, dz);
            walk.add(base);  floors.add(base.below());
            for (int h = 0; h < 3; h++) cells.add(base.above(h));
        }
        return new Step(feet, cells, floors, List.of(), List.of(), feet.offset(1, 0, 0), walk);
    }

    /** cell of the ring: position, travel direction, whether it is a corner,
     *  and the inward normal (nx, nz). */
    private record Cell(int x, int z, int dx, int dz, boolean corner, int nx, int nz) {}

    /** the ring inset WALL from the site edge; null if the site is too small. */
    private static List<Cell> ring(BlockPos min, BlockPos max, int option) {
        int x0 = min.getX() + WALL, x1 = max.getX() - WALL;
        int z0 = min.getZ() + WALL, z1 = max.getZ() - WALL;
        // With fewer than 4 blocks between opposite ring corners there is no room for a 3-wide
        // ramp and its landings, so no ring is planned.
        if (x1 - x0 < 4 || z1 - z0 < 4) return null;
        int[][] v = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        int start = Math.floorMod(option, 4);
        boolean cw = option < 4;  // options 4..7 walk the ring the other way
        List<Cell> cells = new ArrayList<>();
        int cx = v[start][0], cz = v[start][1];
        int a = start;
        // The ring perimeter is 2*(w+h) cells, and the walk stops 6 short of a full lap so the
        // ramp never runs back into its own first steps; for a 10x10 inset ring that is 40-6 = 34
        // cells.
        int lap = 2 * (x1 - x0) + 2 * (z1 - z0) - 6;
        for (int side = 0; side < 4 && cells.size() < lap; side++) {
            int b = cw ? (a + 1) % 4 : (a + 3) % 4;
            int dx = Integer.signum(v[b][0] - v[a][0]), dz = Integer.signum(v[b][1] - v[a][1]);
            int nx, nz; // inward direction on this side
            // The inward normal is taken from which edge the walker is on, so it points into the
            // site on all four sides in either walking direction.
            if (dz == 0) { nx = 0; nz = (cz == z0) ? 1 : -1; }
            else { nz = 0; nx = (cx == x0) ? 1 : -1; }
            while ((cx != v[b][0] || cz != v[b][1]) && cells.size() < lap) {
                cx += dx;  cz += dz;
                // Only the cell landing exactly on the next vertex is a corner; the starting
                // vertex itself is never added, so ring index 0 is never a corner.
                boolean corner = cx == v[b][0] && cz == v[b][1];
                cells.add(new Cell(cx, cz, dx, dz, corner, nx, nz));
            }
            a = b;
        }
        return cells;
    }

    /** the (x, z) the mine starts at: the ring start, or the site center
     *  when there is no ring. */
    public static int[] startXZ(BlockPos min, BlockPos max, int option) {
        List<Cell> ring = ring(min, max, option);
        if (ring == null || ring.isEmpty())
            return new int[]{(min.getX() + max.getX()) / 2, (min.getZ() + max.getZ()) / 2};
        return new int[]{ring.get(0).x(), ring.get(0).z()};
    }

    /** Plans a mine in the box min..max. {@code ores}, if non-null, limits
     *  stations to levels with ore nearby; {@code strip} adds branches off
     *  each drift. Returns null if no mine fits. */
    public static MineLayout of(MineWorld world, BlockPos min, BlockPos max, List<BlockPos> ores,
            boolean strip, int option) {
        List<Cell> ring = ring(min, max, option);
        // At least 12 cells are needed so the ramp has room for its 4 surface steps and still
        // reaches 8 or more steps before any station.
        if (ring == null || ring.size() < 12)
            return null;

        // Planning reads surface heights along the whole ring, so every ring column must be loaded
        // or the plan is abandoned.
        for (Cell c : ring) if (!world.loaded(new BlockPos(c.x(), min.getY(), c.z()))) return null;

        int topY = world.surface(ring.get(0).x(), ring.get(0).z());
        List<BlockPos> feetAt = new ArrayList<>();
        int y = topY;
        for (int j = 0; j < ring.size(); j++) {
            Cell c = ring.get(j);
            // The ramp drops one block per straight step; corners are flat landings, so y stays
            // the same there.
            if (j > 0 && !c.corner()) y--;
            if (y < min.getY() + 1) break;
            // The first four steps must not rise above the ground, or the ramp mouth would stand
            // in the air; a later step with less than 4 blocks of rock above it ends the ramp
            // instead.
            if (j < 4) { // the first steps must start at or below the surface
                if (y > world.surface(c.x(), c.z())) return null;
            } else if (y > world.surface(c.x(), c.z()) - 4) break;
            feetAt.add(new BlockPos(c.x(), y, c.z()));
        }
        // Fewer than 8 ramp steps cannot reach a station depth, so no mine is planned.
        if (feetAt.size() < 8) return null;

        // stations: non-corner ramp steps at least LEVEL_GAP below the last
        // one, away from the site edge, with room for a drift of 4 or more
        List<int[]> stations = new ArrayList<>();  // {ring index}
        int last = topY;
        for (int j = 4; j < feetAt.size(); j++) {
            Cell c = ring.get(j);
            BlockPos f = feetAt.get(j);
            // Stations start at index 4 and sit at least LEVEL_GAP (6) below the previous one,
            // e.g. surface 70 gives stations at 64 or lower, then at 58 or lower.
            if (c.corner() || f.getY() > last - LEVEL_GAP) continue;
            // the 3-high drift must fit inside the box
            if (f.getY() + 2 > max.getY() || f.getY() < min.getY() + 1) continue;
            int along = c.dx() != 0 ? c.x() : c.z();
            int lo = c.dx() != 0 ? min.getX() : min.getZ(), hi = c.dx() != 0 ? max.getX() : max.getZ();
            // The station must be at least WALL+3 from both ends of its side so the 3-wide drift
            // and its walls stay off the site edge.
            if (along < lo + WALL + 3 || along > hi - WALL - 3) continue;
            if (ores != null && !oreAround(ores, f.getY(), min, max)) continue;
            if (driftLength(world, f, c, min, max) < 4) continue;
            stations.add(new int[]{j});
            last = f.getY();
        }
        if (stations.isEmpty()) return null;

        // the ramp runs down the ring to the deepest station; corners are landings
        int deepest = stations.get(stations.size() - 1)[0];
        MineLayout mine = new MineLayout();
        Line decline = new Line(Kind.RAMP, null);
        for (int j = 0; j <= deepest; j++) {
            Cell c = ring.get(j);
            BlockPos f = feetAt.get(j);
            if (c.corner()) decline.steps.add(landing(f));
            else decline.steps.add(wide(f, c.dx(), c.dz(), true, j == 0 || j > 0 && j % FRAME_EVERY == 2));
        }
        mine.lines.add(decline);
        mine.entrance = feetAt.get(0);
        mine.entry = feetAt.get(deepest);

        for (int[] st : stations) {
            Cell c = ring.get(st[0]);
            BlockPos at = feetAt.get(st[0]);
            int len = driftLength(world, at, c, min, max);
            Line drift = new Line(Kind.MAIN, at);
            drift.level = at.getY();
            // The drift starts 2 cells inward from the station, clearing the 3-wide ramp it
            // branches off.
            for (int k = 2; k < 2 + len; k++)
                drift.steps.add(wide(new BlockPos(at.getX() + c.nx() * k, at.getY(),
                        at.getZ() + c.nz() * k), c.nx(), c.nz(), false, false));
            mine.lines.add(drift);
            mine.levels.add(at.getY());
            if (strip) { // branches across the drift, both sides
                // Branches run perpendicular to the drift, i.e. parallel to the ring side the
                // station sits on.
                int px = c.nz() != 0 ? 1 : 0, pz = c.nx() != 0 ? 1 : 0; // perp axis
                int lo = px != 0 ? min.getX() : min.getZ(), hi = px != 0 ? max.getX() : max.getZ();
                // Branches leave every 6th drift step from step 2 on, on both sides, which keeps 5
                // steps of rock between neighbouring branches.
                for (int k = 2; k < drift.steps.size(); k += 6) {
                    BlockPos from = drift.steps.get(k).feet();
                    for (int side = 1; side >= -1; side -= 2) {
                    Line branch = new Line(Kind.BRANCH, from);
                    branch.level = at.getY();
                    // A branch grows until it nears the site edge or has less than ROOF rock above
                    // it; a branch with no steps is dropped.
                    for (int lat = 2 ;; lat++) {
                        BlockPos base = new BlockPos(from.getX() + px * side * lat,
                                from.getY(), from.getZ() + pz * side * lat);
                        int along = px != 0 ? base.getX() : base.getZ();
                        if (along < lo + WALL + 3 || along > hi - WALL - 3) break;
                        if (base.getY() > world.surface(base.getX(), base.getZ()) - ROOF) break;
                        branch.steps.add(wide(base, px * side, pz * side, false, false));
                    }
                    if (!branch.steps.isEmpty()) mine.lines.add(branch);
                }
                }
            }
        }
        // levels is never empty here, because every station adds a level and at least one station
        // exists.
        mine.level = mine.levels.get(0);
        // walkway and bounding box over every step of every line
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE,
                x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (Line line : mine.lines) for (Step step : line.steps) {
            mine.walkway.add(step.feet());
            for (BlockPos c : step.cells()) {
                x0 = Math.min(x0, c.getX());  y0 = Math.min(y0, c.getY());
                z0 = Math.min(z0, c.getZ());  x1 = Math.max(x1, c.getX());
                y1 = Math.max(y1, c.getY());  z1 = Math.max(z1, c.getZ());
            }
        }
        // The box is padded 2 below for the floors and 3 above the highest cell for the roof row.
        mine.boxMin = new BlockPos(x0, y0 - 2, z0);
        mine.boxMax = new BlockPos(x1, y1 + 3, z1);
        return mine;
    }

    /** steps a drift can run inward from the station: limited by the far
     *  side of the site (at most 40) and by ROOF rock below the surface. */
    private static int driftLength(MineWorld world, BlockPos at, Cell c, BlockPos min, BlockPos max) {
        int coord = c.nx() != 0 ? at.getX() : at.getZ();
        int far = c.nx() != 0 ? (c.nx() > 0 ? max.getX() : min.getX())
                : (c.nz() > 0 ? max.getZ() : min.getZ());
        // The room left inward is the distance to the far site edge minus 5 and WALL, clamped to
        // 0..40.
        int room = Math.abs(far - coord) - 5 - WALL;
        room = Math.max(0, Math.min(room, 40));
        int len = 0;
        for (; len < room; len++) {
            int k = 2 + len;
            // Step k lies k cells inward; the drift ends at the first step with less than ROOF
            // rock above it.
            if (at.getY() > world.surface(at.getX() + c.nx() * k, at.getZ() + c.nz() * k) - ROOF) break;
        }
        return len;
    }

    private static boolean oreAround(List<BlockPos> ores, int floorY, BlockPos min, BlockPos max) {
        // Ore counts for a station if it lies within floorY-2..floorY+3, the band just around a
        // drift's floor and 3-high cells; ore positions anywhere in the list are accepted.
        for (BlockPos o : ores) if (o.getY() >= floorY - 2 && o.getY() <= floorY + 3) return true;
        return false;
    }
}
