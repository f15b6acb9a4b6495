package com.prisato.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.prisato.combat.GuardPlan.Mode;
import com.prisato.combat.GuardPlan.Plan;
import com.prisato.combat.GuardPlan.Settings;

import org.junit.jupiter.api.Test;

class GuardPlanTest {

    @Test
    void encodeAndDecodeRoundTripAndClamp() {
        // Round trip over every mode, reach and crew index.
        for (Mode m : Mode.values())
            for (int reach = 0; reach < GuardPlan.REACH_NAMES.length; reach++)
                for (int crew = 0; crew < GuardPlan.CREW.length; crew++) {
                    Settings s = new Settings(m, reach, crew);
                    assertEquals(s, GuardPlan.decode(GuardPlan.encode(s)));
                }
        // Documented packing: mode 1, reach 2, crew 3 -> 1 + 6 + 36.
        assertEquals(43, GuardPlan.encode(new Settings(Mode.POSTS, 2, 3)));
        // Out-of-range reach and crew are clamped before packing.
        assertEquals(new Settings(Mode.AUTO, 3, 0), GuardPlan.decode(GuardPlan.encode(new Settings(Mode.AUTO, 9, -1))));
        assertEquals(new Settings(Mode.PATROL, 0, 6), GuardPlan.decode(GuardPlan.encode(new Settings(Mode.PATROL, -2, 99))));
        // Negative ints decode as 0; past the largest value the crew stays clamped while mode and
        // reach still come from the remainders.
        assertEquals(new Settings(Mode.AUTO, 0, 0), GuardPlan.decode(-5));
        // 127 unpacks as crew 10, clamped to 6, with mode 1 and reach 2.
        assertEquals(new Settings(Mode.POSTS, 2, 6), GuardPlan.decode(12 * 10 + 1 + 3 * 2));
    }

    @Test
    void crewIsDerivedFromThePerimeterUnlessSetExactly() {
        // The perimeter is divided by 16 and rounded up.
        assertEquals(7, GuardPlan.autoCrew(20, 30), "perimeter 100 -> ceil(6.25)");
        assertEquals(2, GuardPlan.autoCrew(1, 1), "at least two guards");
        assertEquals(12, GuardPlan.autoCrew(-200, 300), "extents count by size, at most twelve");

        assertEquals(3, GuardPlan.crewChoice(3), "the smallest entry covering 3 is 4, at index 3");
        assertEquals(GuardPlan.CREW.length - 1, GuardPlan.crewChoice(13), "none covers: the last");

        // Crew index 0 means derive from the perimeter; any other index takes that CREW entry
        // exactly.
        assertEquals(7, GuardPlan.crew(20, 30, new Settings(Mode.AUTO, 0, 0)));
        assertEquals(GuardPlan.CREW[4], GuardPlan.crew(20, 30, new Settings(Mode.AUTO, 0, 4)));
    }

    @Test
    void planSizesReachesAndPatrolsByMode() {
        // 22 x 22: perimeter 2 * (20 + 20) = 80; four guards leave a gap of 20, so the base reach is 10.
        Plan auto = GuardPlan.plan(22, 22, 4, new Settings(Mode.AUTO, 0, 0));
        assertEquals(20, auto.gap(), 1e-9);
        assertEquals(10, auto.meleeReach(), 1e-9);
        assertEquals(20, auto.archerReach(), 1e-9);
        assertEquals(8, auto.patrolReach(), 1e-9);
        assertEquals(0, auto.patrolling(), "4 * 2 * 10 covers the perimeter of 80: nobody walks");
        assertEquals(4, auto.standing());

        // Far makes melee 15; posts never patrol.
        Plan far = GuardPlan.plan(22, 22, 4, new Settings(Mode.POSTS, 3, 0));
        // Far is 1.5 times the base reach of 10.
        assertEquals(15, far.meleeReach(), 1e-9);
        assertEquals(12, far.patrolReach(), 1e-9, "patrol reach is capped at 12");
        assertEquals(0, far.patrolling());

        // Five guards, Short: gap 16, melee 8 * 0.6 = 4.8 covers 48 of 80, at least half: half the
        // crew, rounded up, walks.
        Plan half = GuardPlan.plan(22, 22, 5, new Settings(Mode.AUTO, 1, 0));
        // Short is 0.6 times the base reach of 8.
        assertEquals(4.8, half.meleeReach(), 1e-9);
        assertEquals(3, half.patrolling());
        // Three walkers out of five take every second index, starting at 0.
        assertArrayEquals(new boolean[] { true, false, true, false, true }, half.patrol(), "walkers spread evenly");

        // 102 x 102: perimeter 400, melee held to 14; 4 * 2 * 14 is under half of it: all walk.
        assertEquals(4, GuardPlan.plan(102, 102, 4, new Settings(Mode.AUTO, 0, 0)).patrolling());

        Plan patrol = GuardPlan.plan(22, 22, 4, new Settings(Mode.PATROL, 2, 0));
        // The patrol mode sends every guard walking, whatever the coverage.
        assertEquals(4, patrol.patrolling());

        // Fewer than two guards never patrol, and a lone guard's gap is the whole perimeter.
        Plan lone = GuardPlan.plan(22, 22, 1, new Settings(Mode.PATROL, 2, 0));
        assertEquals(0, lone.patrolling());
        assertEquals(1, lone.standing());
        // A lone guard's gap is the whole perimeter of 80.
        assertEquals(80, lone.gap(), 1e-9);
        // A negative crew gives an empty patrol array rather than an error.
        assertEquals(0, GuardPlan.plan(22, 22, -3, new Settings(Mode.PATROL, 2, 0)).patrol().length);
    }
}
