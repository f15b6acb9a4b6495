package com.prisato.task;

import com.prisato.entity.order.WorkPartOrder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Finds the logs of one tree, for felling it whole. */
public final class TreeScanner {

    /** More logs than this are not one tree: a build or a run of touching trees. */
    private static final int MAX_LOGS = 256;

    private TreeScanner() {}

    /**
     * Every log connected to {@code log}, diagonals included, since acacia and dark oak branches
     * touch only at edges and corners. Empty when {@code log} is no log, when no natural leaves
     * touch the logs (a log cabin is not a tree), or past {@link #MAX_LOGS}.
     */
    public static Set<BlockPos> find(Level level, BlockPos log) {
        // A start that is no log gives nothing, so a stray block never starts a scan.
        if (!level.getBlockState(log).is(BlockTags.LOGS)) return Set.of();
        Set<BlockPos> logs = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        // Stored immutable so a mutable position passed in cannot shift later under the set.
        logs.add(log.immutable());
        frontier.add(log.immutable());
        boolean leafy = false;
        while (!frontier.isEmpty()) {
            BlockPos at = frontier.poll();
            // All 26 neighbours, edges and corners included. The centre is skipped because it is
            // already in logs.
            for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos n = at.offset(dx, dy, dz);
                // Unloaded chunks are not read, so a scan never loads the world around a tree.
                if (logs.contains(n) || !level.hasChunkAt(n)) continue;
                BlockState s = level.getBlockState(n);
                if (s.is(BlockTags.LOGS)) {
                    // Checked before adding, so at most 256 logs come back. Finding a 257th log
                    // empties the whole result.
                    if (logs.size() >= MAX_LOGS) return Set.of();
                    logs.add(n);
                    frontier.add(n);
                } else if (!leafy && WorkPartOrder.isNaturalLeaf(s)) {
                    leafy = true;
                }
            }
        }
        return leafy ? logs : Set.of();
    }
}
