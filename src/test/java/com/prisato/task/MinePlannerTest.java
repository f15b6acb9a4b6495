package com.prisato.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class MinePlannerTest {

    /**
     * These enum values stand in for block states, so plans can be checked without a real world.
     */
    enum B { AIR, STONE, ORE, HARD, FENCE, PLANKS }

    /** Stone below y 70, air above, loaded x, z -5..25; HARD is neither open nor diggable. */
    private static final class Rock implements MineWorld {
        final Map<BlockPos, B> placed = new HashMap<>();

        B at(BlockPos p) {
            B b = placed.get(p);
            // Explicitly set cells win; otherwise the cell is stone below y 70 and air from 70 up.
            return b != null ? b : p.getY() < 70 ? B.STONE : B.AIR;
        }

        Rock set(B b, BlockPos... ps) {
            for (BlockPos p : ps) placed.put(p, b);
            return this;
        }

        @Override public boolean loaded(BlockPos p) {
            return p.getX() >= -5 && p.getX() <= 25 && p.getZ() >= -5 && p.getZ() <= 25;
        }
        @Override public boolean open(BlockPos p) { return loaded(p) && at(p) == B.AIR; }
        @Override public boolean solid(BlockPos p) { return loaded(p) && (at(p) == B.STONE || at(p) == B.ORE); }
        @Override public boolean fluid(BlockPos p) { return false; }
        @Override public boolean floor(BlockPos p) { return loaded(p) && at(p) != B.AIR; }
        @Override public boolean sturdy(BlockPos p) { return floor(p); }
        @Override public boolean ore(BlockPos p) { return loaded(p) && at(p) == B.ORE; }
        @Override public int surface(int x, int z) {
            // Unloaded columns report -64.
            if (!loaded(new BlockPos(x, 0, z))) return -64;
            // Scans down from 75, the top of MAX, to the first non-air cell; on untouched ground
            // this gives 70.
            int y = 75;
            while (at(new BlockPos(x, y, z)) == B.AIR) y--;
            return y + 1;
        }
    }

    /**
     * Stone is the support and timber is off; a cell is already satisfied when the rock holds the
     * wanted value.
     */
    private static MinePlanner.Blocks<B> blocks(Rock w, boolean wide) {
        return new MinePlanner.Blocks<>() {
            @Override public B air() { return B.AIR; }
            @Override public B planks() { return B.PLANKS; }
            @Override public B fence() { return B.FENCE; }
            @Override public B support() { return B.STONE; }
            @Override public boolean timber() { return false; }
            @Override public boolean wideTunnels() { return wide; }
            @Override public boolean satisfied(BlockPos p, B state) { return w.at(p) == state; }
        };
    }

    private static final BlockPos MIN = new BlockPos(0, 50, 0), MAX = new BlockPos(19, 75, 19);
    /** Ores: A beside the level-64 drift, B five blocks west of it, C sealed in HARD blocks. */
    private static final BlockPos A = new BlockPos(11, 65, 8), B_ORE = new BlockPos(3, 62, 12),
            C = new BlockPos(15, 60, 15);

    /**
     * C is set to ore after its HARD shell, because the 3x3x3 loop also covers C itself.
     */
    private static Rock withOres() {
        Rock w = new Rock().set(B.ORE, A, B_ORE);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) w.set(B.HARD, C.offset(x, y, z));
        return w.set(B.ORE, C);
    }

    private static MinePlanner.Plan<B> plan(Rock w, MineLayout layout, boolean strip, boolean wide,
            Set<BlockPos> ignore, Set<BlockPos> skeleton) {
        // As task/AutoManager.planMine: ores from findOres, stands walkable from the entrance.
        BlockPos[] box = MinePlanner.searchBox(MIN, MAX, layout);
        Set<BlockPos> walkable = MineNetwork.walkable(w, layout.entrance, 3, box[0], box[1], 60000);
        return MinePlanner.plan(w, MIN, MAX, layout, strip, MinePlanner.findOres(w, MIN, MAX), blocks(w, wide),
                ignore, walkable, skeleton);
    }

    /**
     * The union of every step's walk cells across all the given lines.
     */
    private static Set<BlockPos> walkOf(Iterable<MineLayout.Line> lines) {
        Set<BlockPos> out = new HashSet<>();
        for (MineLayout.Line l : lines) for (MineLayout.Step s : l.steps) out.addAll(s.walk());
        return out;
    }

    @Test
    void layoutRampsDownTheRingToStationsWithDrifts() {
        Rock w = new Rock();
        // No ores: the ramp starts at the surface on the ring (inset 2), drops one per straight step;
        // stations lie LEVEL_GAP or more apart, 5 or more from the site edge.
        MineLayout all = MineLayout.of(w, MIN, MAX, null, false, 0);
        assertNotNull(all);
        assertEquals(new BlockPos(3, 70, 2), all.entrance);
        // The two stations are ten levels apart, 64 and 54.
        assertEquals(List.of(64, 54), all.levels);
        assertEquals(18, all.lines.get(0).steps.size(), "ramp down to the deepest station");
        // The first drift starts two cells inward from its station and runs 10 steps.
        MineLayout.Line drift = all.lines.get(1);
        assertEquals(MineLayout.Kind.MAIN, drift.kind);
        assertEquals(new BlockPos(9, 64, 2), drift.attach);
        assertEquals(10, drift.steps.size());
        assertEquals(new BlockPos(9, 64, 4), drift.steps.get(0).feet());

        // With ores, only levels with ore nearby get a station; ore at no station's level: no mine.
        MineLayout oreOnly = MineLayout.of(w, MIN, MAX, List.of(A), false, 0);
        assertEquals(List.of(64), oreOnly.levels);
        assertEquals(7, oreOnly.lines.get(0).steps.size());
        // Ore at y 68 is beside no station's level, so no layout is made.
        assertNull(MineLayout.of(w, MIN, MAX, List.of(new BlockPos(5, 68, 5)), false, 0));
        // A site too small for the ring.
        assertNull(MineLayout.of(w, MIN, new BlockPos(6, 75, 6), null, false, 0));
    }

    @Test
    void planDigsTheLayoutHarvestsAndTunnelsToOreAndReportsTheUnreachable() {
        Rock w = withOres();
        MineLayout layout = MineLayout.of(w, MIN, MAX, MinePlanner.findOres(w, MIN, MAX), true, 0);
        assertTrue(MinePlanner.rampUsable(w, layout));
        MinePlanner.Plan<B> p = plan(w, layout, true, true, Set.of(), Set.of());

        // Of four strip branches only the east one at z 6 has ore (A) beside it: it joins the ramp
        // and drift, whose feet are the plan's feet and whose rock is dug.
        MineLayout.Line nearA = layout.lines.get(2);
        assertEquals(new BlockPos(11, 64, 6), nearA.steps.get(0).feet());
        List<MineLayout.Line> dug = List.of(layout.lines.get(0), layout.lines.get(1), nearA);
        assertEquals(walkOf(dug), p.feet());
        // Cells that are already open need no digging and stay out of the plan; every other
        // corridor cell is planned as air.
        for (MineLayout.Line l : dug)
            for (MineLayout.Step s : l.steps)
                for (BlockPos c : s.cells()) assertEquals(w.open(c) ? null : B.AIR, p.cells().get(c), c.toString());
        // A is harvested beside the corridor, B is reached by a tunnel, the sealed C is reported.
        assertEquals(B.AIR, p.cells().get(A));
        assertEquals(B.AIR, p.cells().get(B_ORE));
        assertTrue(p.cells().keySet().stream().anyMatch(c -> c.getX() < 7 && c.getZ() > 4 && !c.equals(B_ORE)),
                "a tunnel toward B");
        assertEquals(Set.of(C), p.unreachable());
        // C is listed only as unreachable, never planned.
        assertFalse(p.cells().containsKey(C));

        // Ignored cells: the drift stops before the step holding one; ignored ore is neither planned
        // nor reported.
        MinePlanner.Plan<B> q = plan(w, layout, true, true, Set.of(new BlockPos(9, 66, 9), B_ORE), Set.of());
        assertTrue(q.cells().keySet().stream().noneMatch(c -> c.getX() >= 8 && c.getX() <= 10 && c.getZ() >= 9),
                "drift cut at z 9");
        assertTrue(q.feet().contains(new BlockPos(9, 64, 8)));
        // The feet stop at z 8, the step before the one holding the ignored cell at z 9.
        assertFalse(q.feet().contains(new BlockPos(9, 64, 9)));
        assertFalse(q.cells().containsKey(B_ORE));
        assertEquals(Set.of(C), q.unreachable());
    }

    @Test
    void aReplanStandsOnTheSkeletonOfEarlierPlans() {
        // First plan, as AutoManager.planMine runs it; its feet become the zone's skeleton.
        Rock w = new Rock().set(B.ORE, A);
        MineLayout first = MineLayout.of(w, MIN, MAX, MinePlanner.findOres(w, MIN, MAX), false, 0);
        MinePlanner.Plan<B> p = plan(w, first, false, false, Set.of(), Set.of());
        Set<BlockPos> skeleton = p.feet();
        assertEquals(walkOf(first.lines), skeleton);

        // Dig it; wall the drift's mouth off with undiggable blocks; new ore in the drift's far wall.
        p.cells().forEach((c, b) -> w.set(b, c));
        // This wall fills x 8..10, y 64..66 at z 4, the cells of the drift's first step.
        for (int x = 8; x <= 10; x++) for (int y = 64; y <= 66; y++) w.set(B.HARD, new BlockPos(x, y, 4));
        BlockPos h = new BlockPos(11, 65, 12);
        w.set(B.ORE, h);
        MineLayout again = MineLayout.of(w, MIN, MAX, MinePlanner.findOres(w, MIN, MAX), false, 0);
        assertEquals(first.levels, again.levels);

        // The drift is not accepted, but its feet still stand: the ore is taken from them with no
        // tunnel, and the plan's own feet are only the ramp's.
        MinePlanner.Plan<B> re = plan(w, again, false, false, Set.of(), skeleton);
        // The drift's feet reach the new ore directly, so only that one cell is planned.
        assertEquals(Map.of(h, B.AIR), re.cells());
        assertEquals(walkOf(List.of(again.lines.get(0))), re.feet());
    }
}
