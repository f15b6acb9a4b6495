/*
 * Tests RoutePlanner.plan on its own, over Corridor, a hand-built Grid with no world behind it.
 * Corridor keeps sets of solid, door and dangerous cells and per-cell break times, on a floor at y
 * 0 across x -2..16 and z -half..half. Each route starts from START at 0 1 0. route plans, checks
 * that the steps form a chain and returns them as a list; end gives the last feet position, and
 * count tallies steps by kind. The tests cover walking over a lip, through a door and down safe
 * drops; breaking only blocks that are allowed and fast enough; and bridging, pillaring or digging
 * only when walking cannot reach.
 */
package com.prisato.entity.order;

import static org.junit.jupiter.api.Assertions.*;

import com.prisato.entity.order.RoutePlanner.Kind;
import com.prisato.entity.order.RoutePlanner.Step;

import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RoutePlannerTest {

    /** Corridor x -2..16, |z| <= half, ground at y 0; break time 30 unless set (-1: never). */
    private static final class Corridor implements RoutePlanner.Grid {
        /**
         * Cells holding a block; these are both obstacles and floors.
         */
        final Set<BlockPos> solid = new HashSet<>();
        /**
         * Door cells block passable but report closedOpenable and isDoor, so a route through them
         * depends on the planner treating doors specially.
         */
        final Set<BlockPos> doors = new HashSet<>();
        final Set<BlockPos> danger = new HashSet<>();
        /**
         * Break-time overrides per cell; cells not listed take 30 ticks.
         */
        final Map<BlockPos, Integer> ticks = new HashMap<>();
        final int half;

        Corridor() {
            this(2);
        }

        Corridor(int half) {
            this.half = half;
            box(-2, 0, -half, 16, 0, half);
        }

        Corridor box(int x0, int y0, int z0, int x1, int y1, int z1) {
            return fill(true, x0, y0, z0, x1, y1, z1);
        }

        Corridor clear(int x0, int y0, int z0, int x1, int y1, int z1) {
            return fill(false, x0, y0, z0, x1, y1, z1);
        }

        /**
         * Bounds are inclusive on every axis. box adds the cells and clear removes them; returning
         * this lets calls chain.
         */
        Corridor fill(boolean on, int x0, int y0, int z0, int x1, int y1, int z1) {
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
                if (on) solid.add(new BlockPos(x, y, z)); else solid.remove(new BlockPos(x, y, z));
            return this;
        }

        @Override public boolean inWorld(BlockPos p) {
            return p.getX() >= -2 && p.getX() <= 16 && Math.abs(p.getZ()) <= half && p.getY() >= -8 && p.getY() <= 20;
        }
        @Override public boolean passable(BlockPos p) { return !solid.contains(p) && !doors.contains(p); }
        @Override public boolean closedOpenable(BlockPos p) { return doors.contains(p); }
        @Override public boolean openDoorway(BlockPos p) { return false; }
        @Override public boolean isDoor(BlockPos p) { return doors.contains(p); }
        /**
         * Any solid cell is a floor, but stepTop excludes dangerous ones, so a dangerous block
         * still counts as floor yet is not a place to land.
         */
        @Override public boolean hasFloor(BlockPos p) { return solid.contains(p); }
        @Override public boolean dangerous(BlockPos p) { return danger.contains(p); }
        @Override public boolean stepTop(BlockPos p) { return solid.contains(p) && !danger.contains(p); }
        @Override public boolean canPlaceScaffold(BlockPos p) { return inWorld(p) && !solid.contains(p); }
        @Override public int breakTicks(BlockPos p) { return ticks.getOrDefault(p, 30); }
        /**
         * Soft surfaces, exposure and drop safety are all fixed here, so in these tests drops are
         * judged only through floors, dangerous cells and stepTop.
         */
        @Override public boolean softSurface(BlockPos p) { return false; }
        @Override public boolean exposed(BlockPos p) { return false; }
        @Override public boolean safeToDrop(BlockPos p) { return true; }
    }

    private static final BlockPos START = new BlockPos(0, 1, 0);

    private static List<Step> route(Corridor g, Vec3 target, boolean mayBreak, boolean mayPlace) {
        // plan returns the steps in walking order; mayBreak and mayPlace are passed straight
        // through from each test.
        Deque<Step> steps = RoutePlanner.plan(g, START, target, 0, mayBreak, mayPlace);
        List<Step> list = new ArrayList<>(steps);
        // Every step starts where the one before it ended.
        BlockPos at = START;
        for (Step s : list) {
            assertEquals(at, s.from(), "steps chain: " + list);
            at = s.feet();
        }
        return list;
    }

    private static BlockPos end(List<Step> r) {
        // An empty route reads as staying at START, so a test can compare its end position whether
        // or not any step was made.
        return r.isEmpty() ? START : r.get(r.size() - 1).feet();
    }

    private static long count(List<Step> r, Kind k) {
        return r.stream().filter(s -> s.kind() == k).count();
    }

    @Test
    void walksOverALipThroughADoorAndDropsOnlyOntoSafeGround() {
        // A one-block lip across the corridor at x 3, then a two-high wall at x 7 with one door.
        Corridor g = new Corridor().box(3, 1, -2, 3, 1, 2).box(7, 1, -2, 7, 2, 2).clear(7, 1, 0, 7, 2, 0);
        g.doors.addAll(List.of(new BlockPos(7, 1, 0), new BlockPos(7, 2, 0)));
        List<Step> r = route(g, new Vec3(10.5, 1, 0.5), false, false);
        assertEquals(new BlockPos(10, 1, 0), end(r));
        // Every step must be a WALK, because neither breaking nor placing is allowed here.
        assertEquals(r.size(), count(r, Kind.WALK));
        assertTrue(r.stream().anyMatch(s -> s.feet().getY() == s.from().getY() + 1), "stepped up: " + r);
        assertTrue(r.stream().anyMatch(s -> s.feet().getY() == s.from().getY() - 1), "dropped: " + r);
        assertTrue(r.stream().anyMatch(s -> s.feet().equals(new BlockPos(7, 1, 0))), "through the door: " + r);

        // From a 3-high ledge a drop of three lands on the ground, but never on a dangerous floor.
        Corridor ledge = new Corridor().box(-2, 1, -2, 0, 3, 2);
        BlockPos top = new BlockPos(0, 4, 0);
        Deque<Step> down = RoutePlanner.plan(ledge, top, new Vec3(6.5, 1, 0.5), 0, false, false);
        assertTrue(down.stream().anyMatch(s -> s.from().getY() == 4 && s.feet().getY() == 1), "dropped 3: " + down);
        assertEquals(new BlockPos(6, 1, 0), down.peekLast().feet());
        // Marking every floor cell at x 1 dangerous must leave no plan at all, not even a partial
        // one.
        for (int z = -2; z <= 2; z++) ledge.danger.add(new BlockPos(1, 0, z));
        assertTrue(RoutePlanner.plan(ledge, top, new Vec3(6.5, 1, 0.5), 0, false, false).isEmpty());
    }

    @Test
    void breaksOnlyWhatMayBeBrokenInTime() {
        Vec3 target = new Vec3(10.5, 1, 0.5);
        // A wall two high: no walk through it, so on foot the route stops short, next to it.
        Corridor g = new Corridor().box(5, 1, -2, 5, 2, 2);
        // Two high with no door, the wall cannot be stepped over, so the walk stops at x 4, just
        // before it.
        List<Step> onFoot = route(g, target, false, false);
        assertEquals(4, end(onFoot).getX(), "partial walk to the wall: " + onFoot);

        List<Step> broke = route(g, target, true, false);
        assertEquals(new BlockPos(10, 1, 0), end(broke));
        List<BlockPos> broken = broke.stream().flatMap(s -> s.breaks().stream()).toList();
        assertFalse(broken.isEmpty());
        // Every broken cell must be one of the grid's solid cells at x 5, so nothing beyond the
        // wall was dug.
        assertTrue(g.solid.containsAll(broken) && broken.stream().allMatch(p -> p.getX() == 5), "only the wall: " + broken);

        // Unbreakable blocks, and blocks slower than MAX_BREAK_TICKS (400), are never dug.
        for (int t : new int[] { -1, 401 }) {
            // -1 is run first and then 401, which overwrites it; each must leave the route
            // stopping at x 4.
            for (BlockPos p : g.solid) if (p.getX() == 5) g.ticks.put(p, t);
            assertEquals(4, end(route(g, target, true, false)).getX(), "ticks " + t);
        }
    }

    @Test
    void buildsOrDigsOnlyWhenWalkingCannotReach() {
        Vec3 target = new Vec3(10.5, 1, 0.5);
        // A chasm x 4..6 with no ground within three blocks below.
        Corridor gap = new Corridor().clear(4, 0, -2, 6, 0, 2);
        assertEquals(3, end(route(gap, target, false, false)).getX(), "on foot: stops at the edge");
        List<Step> bridged = route(gap, target, false, true);
        assertEquals(new BlockPos(10, 1, 0), end(bridged));
        // One bridge step per chasm column, x 4, 5 and 6, each placing the block under the
        // worker's feet.
        assertEquals(3, count(bridged, Kind.BRIDGE));
        for (Step s : bridged)
            if (s.kind() == Kind.BRIDGE) assertEquals(s.feet().below(), s.place());

        // A walk around, though far longer than the bridge, is taken whenever there is one.
        Corridor wide = new Corridor(12).clear(4, 0, -12, 6, 0, 11);
        List<Step> around = route(wide, target, false, true);
        assertEquals(new BlockPos(10, 1, 0), end(around));
        assertEquals(0, count(around, Kind.BRIDGE));

        // A ledge four high: pillar up, then step onto it.
        Corridor cliff = new Corridor().box(5, 1, -2, 16, 4, 2);
        Vec3 up = new Vec3(8.5, 5, 0.5);
        List<Step> pillared = route(cliff, up, false, true);
        assertEquals(new BlockPos(8, 5, 0), end(pillared));
        assertTrue(count(pillared, Kind.PILLAR) >= 3, "pillared: " + pillared);

        // A target below is reached by digging straight down, one floor block a step.
        Corridor deep = new Corridor().box(-2, -6, -2, 16, 0, 2);
        Vec3 below = new Vec3(0.5, -2, 0.5);
        assertTrue(route(deep, below, false, false).isEmpty(), "no way down on foot");
        List<Step> dug = route(deep, below, true, false);
        assertTrue(!dug.isEmpty() && Math.abs(end(dug).getY() - below.y) <= 1.5, dug.toString());
        for (Step s : dug)
            assertEquals(new Step(Kind.DIG_DOWN, s.from(), s.from().below(), List.of(s.from().below()), null), s);
    }
}
