package com.prisato.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

class FishPlanTest {

    /** A Random whose nextDouble is fixed, so the swing is known: swing = 0.35 + value. */
    private static Random fixed(double value) {
        // Only nextDouble is overridden; every other draw keeps Random's own behaviour.
        return new Random() {
            @Override
            public double nextDouble() {
                return value;
            }
        };
    }

    @Test
    void biteTicksScaleBySwingAndSkillWithFloors() {
        // Documented example: base 10 s, swing 1.0, tier 2 -> 200 * 1.0 * 0.84 = 168.
        assertEquals(168, FishPlan.biteTicks(fixed(0.65), 10, 2));
        // A negative tier gives no skill bonus.
        assertEquals(200, FishPlan.biteTicks(fixed(0.65), 10, -4));
        // The skill factor stops at 0.5 from tier 7 on: tier 6 still gives 0.52.
        assertEquals(104, FishPlan.biteTicks(fixed(0.65), 10, 6));
        // Tier 7 reaches the 0.5 floor: 200 * 1.0 * 0.5 = 100.
        assertEquals(100, FishPlan.biteTicks(fixed(0.65), 10, 7));
        // Short waits are raised to MIN_BITE: 1 s * 0.35 = 7 ticks.
        assertEquals(FishPlan.MIN_BITE, FishPlan.biteTicks(fixed(0.0), 1, 0));
    }

    @Test
    void luckIsTheTierClampedToZeroThroughThree() {
        assertEquals(0f, FishPlan.luck(-2));
        assertEquals(2f, FishPlan.luck(2));
        assertEquals(3f, FishPlan.luck(9));
    }

    @Test
    void maxFishersIsOnePerEightCellsBetweenOneAndFour() {
        // Zero or negative water gives no fisher; the minimum of one applies only when there is
        // some water.
        assertEquals(0, FishPlan.maxFishers(0));
        assertEquals(0, FishPlan.maxFishers(-3));
        assertEquals(1, FishPlan.maxFishers(3), "any water gives at least one fisher");
        // 24 / 8 = 3.
        assertEquals(3, FishPlan.maxFishers(24));
        assertEquals(4, FishPlan.maxFishers(32));
        // 500 cells would give 62 fishers; the cap keeps it at 4.
        assertEquals(4, FishPlan.maxFishers(500));
    }
}
