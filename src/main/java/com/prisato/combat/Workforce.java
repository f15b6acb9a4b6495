package com.prisato.combat;

import java.util.ArrayList;
import java.util.List;

/**
 * Allocates a working population across job buckets with priorities and a reserve,
 * so one craft can't starve the rest. Pure logic — no Minecraft types.
 *
 * <p>Explicit demands get at most 70% of the workforce, minus one worker per auto
 * demand held back as a reserve (but always at least one worker). Auto demands then
 * get the larger of the 50% share left over by explicit demands and one worker per
 * auto demand, never more than what is left of the 70% budget. Within a share, if
 * every demand fits it is met in full; otherwise each demand first gets one worker
 * in list order, and the rest go one at a time to the demand with the largest
 * unmet fraction.</p>
 */
public final class Workforce {

    /** Demand for one bucket; list order is priority order. */
    public record Demand(int wanted, boolean explicit) {}

    public static final double EXPLICIT_SHARE = 0.70;
    public static final double AUTO_SHARE = 0.50;

    private Workforce() {}

    /**
     * Returns one count per demand, in list order; zero workers, a negative count or an empty list
     * yields all zeros.
     */
    public static int[] allocate(int workers, List<Demand> demands) {
        int[] out = new int[demands.size()];
        if (workers <= 0 || demands.isEmpty()) {
            return out;
        }
        List<Integer> explicit = new ArrayList<>();
        List<Integer> auto = new ArrayList<>();
        for (int i = 0; i < demands.size(); i++) {
            (demands.get(i).explicit() ? explicit : auto).add(i);
        }
        // Example: 10 workers give a budget of 7; with 2 auto demands 2 are held back, so explicit
        // demands get at most 5.
        int explicitBudget = (int) Math.floor(workers * EXPLICIT_SHARE);
        int autoFloor = explicit.isEmpty() ? 0 : Math.min(auto.size(), Math.max(0, explicitBudget - 1));
        // Always at least one worker for explicit demands, and never more than the workforce when
        // the budget floors to 0.
        int explicitCap = Math.min(workers, Math.max(1, explicitBudget - autoFloor));
        int explicitGiven = share(explicitCap, explicit, demands, out);

        // Example: 10 workers, explicit took 5, so the soft cap is 5 - 5 = 0 and the guaranteed
        // one-per-auto count decides.
        int autoSoftCap = Math.max(0, (int) Math.floor(workers * AUTO_SHARE) - explicitGiven);
        int autoGuaranteed = Math.min(auto.size(), Math.max(0, explicitBudget - explicitGiven));
        // Explicit and auto together never exceed the 70% budget, even when the per-demand
        // guarantee is larger.
        int autoCap = Math.min(Math.max(autoSoftCap, autoGuaranteed),
                Math.max(0, explicitBudget - explicitGiven));
        share(autoCap, auto, demands, out);
        return out;
    }

    /** Fair-shares {@code capacity} workers across the listed demand indices. */
    private static int share(int capacity, List<Integer> which, List<Demand> demands, int[] out) {
        if (which.isEmpty() || capacity <= 0) {
            return 0;
        }
        long total = 0;
        for (int i : which) {
            total += Math.max(0, demands.get(i).wanted());
        }
        // Everything fits: each demand gets exactly what it wanted and only the sum is consumed;
        // negative wants count as zero.
        if (total <= capacity) {
            int used = 0;
            for (int i : which) {
                out[i] = Math.max(0, demands.get(i).wanted());
                used += out[i];
            }
            return used;
        }
        int remaining = capacity;
        // When capacity is smaller than the number of demands, the later demands in the list get
        // nothing.
        for (int i : which) {                      // floor: one each, in priority order
            if (remaining > 0 && demands.get(i).wanted() > 0) {
                out[i] = 1;
                remaining--;
            }
        }
        while (remaining > 0) {                    // then most-starved (lowest fill) first
            int best = -1;
            double bestUnmet = -1.0;
            for (int i : which) {
                int wanted = demands.get(i).wanted();
                if (out[i] >= wanted) {
                    continue;
                }
                // Fraction still unmet; wanted is positive here since out[i] >= 0 and out[i] <
                // wanted. Ties go to the earlier demand.
                double unmet = (double) (wanted - out[i]) / wanted;
                if (unmet > bestUnmet) {
                    bestUnmet = unmet;
                    best = i;
                }
            }
            // Every demand is full, so spare capacity stays unused and the count returned reflects
            // only what was handed out.
            if (best < 0) {
                break;
            }
            out[best]++;
            remaining--;
        }
        return capacity - remaining;
    }
}
