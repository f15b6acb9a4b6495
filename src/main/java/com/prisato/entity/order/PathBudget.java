package com.prisato.entity.order;

/**
 * Per-tick limit on vanilla path launches, shared by all workers, so a crowd given one order
 * does not run all its path searches in the same tick.
 */
final class PathBudget {
    /** Launches allowed per game tick across all workers. */
    private static final int PER_TICK = 4;

    /**
     * Starts at Long.MIN_VALUE so the first call always sees a new tick and resets the count.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int budgetUsed;

    private PathBudget() {}

    /**
     * Takes one launch from this tick's budget; false when it is used up. Synchronized and
     * static like {@link RoutePlanner}'s search budget; a new tick value resets the count.
     */
    static synchronized boolean tryTake(long gameTime) {
        // Any different value resets the count, an earlier one included, so a clock that goes back
        // also gets a fresh budget.
        if (gameTime != budgetTick) { budgetTick = gameTime; budgetUsed = 0; }
        if (budgetUsed >= PER_TICK) return false;
        budgetUsed++;
        return true;
    }
}
