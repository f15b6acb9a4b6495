package com.prisato.task;

import java.util.Random;

/** Pure fishing pacing: how long one lure waits before it bites, and how many
 *  workers a pool holds. */
public final class FishPlan {
    private FishPlan() {}

    /** Shortest wait before a bite, in ticks. */
    public static final int MIN_BITE = 40;
    public static final int MAX_CATCHES_PER_TRIP = 6;

    /** Ticks until the next bite: baseSeconds converted to ticks, scaled by a
     *  uniform 0.35x-1.35x swing, then shortened by 8 % per skill tier (floored
     *  at 50 %), floored at {@link #MIN_BITE}. */
    public static int biteTicks(Random rnd, int baseSeconds, int tierIndex) {
        double base = Math.max(1, baseSeconds) * 20.0;
        // The swing is uniform over 0.35..1.35, averaging 0.85.
        double swing = 0.35 + rnd.nextDouble();
        // Tier 3 gives 0.76; from tier 7 on the factor stays at 0.5.
        double skill = Math.max(0.5, 1.0 - 0.08 * Math.max(0, tierIndex));
        // Base 10 s, swing 1.0, tier 2: 200 * 1.0 * 0.84 = 168 ticks; anything below 40 becomes
        // 40.
        return Math.max(MIN_BITE, (int) Math.round(base * swing * skill));
    }

    /** Lure luck = skill tier, clamped to 0..3. */
    public static float luck(int tierIndex) {
        return Math.max(0, Math.min(3, tierIndex));
    }

    /** Rod-holders for a pool with {@code spots} water cells: one per 8 cells,
     *  at least 1 and at most 4; none without water. */
    public static int maxFishers(int spots) {
        if (spots <= 0) return 0;
        // Fewer than 16 cells give one fisher, 24 give three, and 32 or more give four.
        return Math.max(1, Math.min(4, spots / 8));
    }
}
