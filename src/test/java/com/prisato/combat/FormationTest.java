package com.prisato.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.prisato.combat.Formation.Role;
import com.prisato.combat.Formation.Slot;
import com.prisato.combat.Formation.Type;

import java.util.List;

import org.junit.jupiter.api.Test;

class FormationTest {

    /**
     * Tolerance for position checks, since slot coordinates come out of double sums and scaling.
     */
    private static final double E = 1e-9;
    private static final Role M = Role.MELEE, R = Role.RANGED;

    /**
     * Reports the slot's own text on failure so the wrong slot can be told apart.
     */
    private static void at(Slot s, double x, double z) {
        assertEquals(x, s.x(), E, s.toString());
        assertEquals(z, s.z(), E, s.toString());
    }

    @Test
    void splitAssignsRolesByStyleAndBackness() {
        // Pure sword or bow styles give every fighter the one role, whatever the backness values.
        assertArrayEquals(new Role[] { M, M, M }, Formation.split(3, Formation.STYLE_SWORD, new double[3]));
        assertArrayEquals(new Role[] { R, R, R }, Formation.split(3, Formation.STYLE_BOW, new double[3]));
        assertArrayEquals(new Role[] { M, M }, Formation.split(2, 2, new double[] { 0, 1 }), "unknown style: melee");
        // Mixed: 40 % ranged (5 -> 2), the deepest first, equal backness broken by index.
        assertArrayEquals(new Role[] { R, R, M, M, M },
                Formation.split(5, Formation.STYLE_MIXED, new double[] { 0.5, 0.9, 0.5, 0.5, 0.1 }));
        // A pair gives one archer; a lone fighter stays melee.
        assertArrayEquals(new Role[] { M, R }, Formation.split(2, Formation.STYLE_MIXED, new double[] { 0, 1 }));
        assertArrayEquals(new Role[] { M }, Formation.split(1, Formation.STYLE_MIXED, new double[] { 1 }));
    }

    @Test
    void lineStandsInCentredRanksWithStaggeredArchersBehind() {
        // Zero facing falls back to +z, where lateral +1 is x + 1 and depth -1 is z - 1.
        List<Slot> s = Formation.layout(Type.LINE, 10, 7, 100, 50, 0, 0, 1.0, 4);
        // One slot per fighter: 10 melee plus 7 ranged.
        assertEquals(17, s.size());
        // Ten melee at width 4: ranks of 4, 3, 3, a row (1.25) apart.
        at(s.get(0), 98.125, 50);
        at(s.get(3), 101.875, 50);
        // A rank of 3 sits at offsets -1.25, 0 and 1.25, one row (1.25) back at z 48.75.
        at(s.get(4), 98.75, 48.75);
        at(s.get(9), 101.25, 47.5);
        // Archers: the setback (1.9, floored at 2) behind, ranks one narrower, every second shifted half a gap.
        at(s.get(10), 98.4, 45.5);
        at(s.get(12), 101.6, 45.5);
        // Slots 13 and 14 sit at 100 and 101.6: a pair at offsets of -0.8 and 0.8, shifted 0.8.
        at(s.get(13), 100, 44.25);
        at(s.get(14), 101.6, 44.25);
        // Slot order is all melee first, then all ranged.
        for (int i = 0; i < s.size(); i++) assertEquals(i < 10 ? M : R, s.get(i).role(), "melee first");

        // Facing (3, 4) is normalised: the front rank runs across it, lateral along (0.8, -0.6).
        List<Slot> turned = Formation.layout(Type.LINE, 3, 0, 0, 0, 3, 4, 1.0, 7);
        // Unit facing (0.6, 0.8) gives lateral (0.8, -0.6); the first slot at offset -1.25 lands
        // at (-1, 0.75).
        at(turned.get(0), -1.0, 0.75);
        at(turned.get(2), 1.0, -0.75);

        // Gaps never shrink below MIN_GAP.
        List<Slot> tight = Formation.layout(Type.LINE, 2, 0, 0, 0, 0, 1, 0.1, 7);
        // Spacing 0.1 would give a 0.125 gap, which is raised to MIN_GAP.
        assertEquals(Formation.MIN_GAP, tight.get(1).x() - tight.get(0).x(), E);

        // Width is clamped to at least 3 abreast.
        List<Slot> narrow = Formation.layout(Type.LINE, 6, 0, 0, 0, 0, 1, 1.0, 0);
        // Width 0 is raised to 3, so three of the six fighters stand in the front rank at z 0.
        assertEquals(3, narrow.stream().filter(x -> x.z() == 0).count());
    }

    @Test
    void everyShapeKeepsItsGeometry() {
        for (Type t : Type.values()) {
            // No fighters gives an empty layout for every shape.
            assertTrue(Formation.layout(t, 0, 0, 0, 0, 0, 1, 1.0, 7).isEmpty(), t + " with nobody");
            List<Slot> s = Formation.layout(t, 5, 3, 0, 0, 0, 1, 1.0, 7);
            // Five melee plus three ranged give eight slots.
            assertEquals(8, s.size(), t.label());
            for (int i = 0; i < 8; i++) assertEquals(i < 5 ? M : R, s.get(i).role(), t + " melee first");
        }

        // Wedge: point at the anchor, pairs stepping back; archer ranks from two rows back, inside the fan.
        List<Slot> w = Formation.layout(Type.WEDGE, 5, 6, 0, 0, 0, 1, 1.0, 7);
        // Each pair steps back 1.25 and out 1.25 from the point.
        at(w.get(0), 0, 0);
        at(w.get(1), -1.25, -1.25);
        at(w.get(2), 1.25, -1.25);
        // Archers start two rows back: 2 * 1.25.
        assertEquals(-2.5, w.get(5).z(), E);
        for (Slot a : w.subList(5, 11)) {
            double rank = -a.z() / Formation.ROW_GAP;
            // Each archer keeps at least MIN_GAP inside the wedge edge at its depth.
            assertTrue(Math.abs(a.x()) <= rank * Formation.MELEE_GAP - Formation.MIN_GAP + E, a.toString());
        }

        // Column: width 4 single file, 7 two lanes; archers a full row behind in the same lanes.
        assertTrue(Formation.layout(Type.COLUMN, 3, 2, 0, 0, 0, 1, 1.0, 4).stream().allMatch(x -> x.x() == 0));
        List<Slot> c = Formation.layout(Type.COLUMN, 4, 2, 0, 0, 0, 1, 1.0, 7);
        // Width 7 gives two lanes at half a gap (0.625) either side.
        at(c.get(0), -0.625, 0);
        at(c.get(3), 0.625, -1.25);
        // The four melee fill rows 0 and -1.25, so the archers begin at -2.5.
        at(c.get(4), -0.625, -2.5);
        at(c.get(5), 0.625, -2.5);

        // Box: front wall at the anchor, archers inside the melee square.
        List<Slot> b = Formation.layout(Type.BOX, 8, 5, 0, 0, 0, 1, 1.0, 7);
        // Half the melee square's width, taken from the widest melee slot.
        double half = b.subList(0, 8).stream().mapToDouble(x -> Math.abs(x.x())).max().orElseThrow();
        assertEquals(0, b.subList(0, 8).stream().mapToDouble(Slot::z).max().orElseThrow(), E);
        // The square is as deep as it is wide, running from z 0 back to -2 * half.
        assertEquals(-2 * half, b.subList(0, 8).stream().mapToDouble(Slot::z).min().orElseThrow(), E);
        for (Slot a : b.subList(8, 13))
            assertTrue(Math.abs(a.x()) < half && a.z() < 0 && a.z() > -2 * half, "inside: " + a);
    }

    @Test
    void assignPairsFightersSidewaysAndKeepsAValidEarlierAssignment() {
        // Slots 0..2 melee at x -1.25, 0, 1.25; slots 3..4 ranged at x -0.8, 0.8.
        List<Slot> slots = Formation.layout(Type.LINE, 3, 2, 0, 0, 0, 1, 1.0, 7);
        // The melee bodies ordered by x (-5, 0, 5, 9) take slots 0, 1, 2 and then none; the one
        // ranged body takes slot 3.
        double[][] five = { { 5, 0 }, { -5, 0 }, { 0, -3 }, { 0, 0 }, { 9, 9 } };
        assertArrayEquals(new int[] { 2, 0, 3, 1, -1 },
                Formation.assign(five, new Role[] { M, M, R, M, M }, slots, 0, 1),
                "paired in sideways order; the fourth melee finds no slot");

        double[][] bodies = { { 5, 0 }, { -5, 0 }, { 0, -3 }, { 0, 0 } };
        Role[] roles = { M, M, R, M };
        int[] fresh = { 2, 0, 3, 1 };
        // Distinct, in range and matching each role, so it stays as given.
        int[] kept = { 1, 0, 4, 2 };
        // The same array instance comes back, not a copy.
        assertSame(kept, Formation.keepOrAssign(kept, bodies, roles, slots, 0, 1));
        assertArrayEquals(fresh, Formation.keepOrAssign(new int[] { 1, 1, 4, 2 }, bodies, roles, slots, 0, 1), "duplicate");
        assertArrayEquals(fresh, Formation.keepOrAssign(new int[] { 3, 0, 4, 2 }, bodies, roles, slots, 0, 1), "wrong role");
        assertArrayEquals(fresh, Formation.keepOrAssign(new int[] { 1, 0, 9, 2 }, bodies, roles, slots, 0, 1), "out of range");
        assertArrayEquals(fresh, Formation.keepOrAssign(new int[] { 1, 0 }, bodies, roles, slots, 0, 1), "wrong length");
    }
}
