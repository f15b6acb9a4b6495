package com.prisato.task;

import net.minecraft.core.BlockPos;

/** The world queries the mine planner ({@link MineLayout}) uses. */
public interface MineWorld {
    boolean loaded(BlockPos p);
    boolean open(BlockPos p);
    boolean solid(BlockPos p);
    boolean fluid(BlockPos p);
    boolean floor(BlockPos p);
    boolean sturdy(BlockPos p);
    boolean ore(BlockPos p);
    /**
     * Defaults to false, so worlds that do not override it report no timber.
     */
    default boolean timber(BlockPos p) { return false; }
    /**
     * Used by the planner as the ground height at a column; ramp and drift depths are measured
     * from it.
     */
    int surface(int x, int z);
    /** the value of the ore at p; 0 by default. */
    default int oreValue(BlockPos p) { return 0; }
}
