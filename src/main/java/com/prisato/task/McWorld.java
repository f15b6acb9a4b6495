/*
 * Answers the block questions that the mining and standing logic asks, by reading a live
 * ServerLevel directly or through WorkerActions. Several checks return false or 0 for a position
 * whose chunk is not loaded, so unloaded ground reads as empty and worthless.
 */
package com.prisato.task;

import com.prisato.entity.WorkerActions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.Tags;

/** The live Minecraft implementations of {@link MineWorld} and
 * {@link Standing.World}: thin delegations to the level and to
 * {@link WorkerActions}. */
public final class McWorld implements MineWorld, Standing.World {

    /**
     * The only state: every query reads this one level.
     */
    private final ServerLevel level;

    public McWorld(ServerLevel level) {
        this.level = level;
    }

    @Override
    public boolean loaded(BlockPos p) {
        return level.hasChunkAt(p);
    }

    @Override
    public boolean open(BlockPos p) {
        // Any fluid, even in a passable block, makes a position not open.
        return WorkerActions.passable(level, p) && level.getFluidState(p).isEmpty();
    }

    @Override
    public boolean solid(BlockPos p) {
        if (!level.hasChunkAt(p)) return false;
        BlockState s = level.getBlockState(p);
        // Air, blocks holding any fluid (waterlogged ones included), logs, leaves and blocks the
        // worker may not break for a task are all rejected.
        return !s.isAir() && s.getFluidState().isEmpty()
                && !s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES)
                && WorkerActions.canBreakForTask(level, p);
    }

    @Override
    public boolean fluid(BlockPos p) {
        return !level.getFluidState(p).isEmpty();
    }

    @Override
    public boolean floor(BlockPos p) {
        return WorkerActions.hasFloor(level, p);
    }

    @Override
    public boolean sturdy(BlockPos p) {
        // Only the upward face is tested, i.e. whether the block can carry something standing on
        // top of it.
        return level.hasChunkAt(p) && level.getBlockState(p).isFaceSturdy(level, p, Direction.UP);
    }

    @Override
    public boolean timber(BlockPos p) {
        // Fences, planks, cobblestone and cobbled deepslate.
        if (!level.hasChunkAt(p)) return false;
        BlockState state = level.getBlockState(p);
        return state.is(BlockTags.FENCES)
                || state.is(BlockTags.PLANKS)
                || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.COBBLED_DEEPSLATE);
    }

    @Override
    public boolean ore(BlockPos p) {
        return level.hasChunkAt(p) && level.getBlockState(p).is(Tags.Blocks.ORES);
    }

    @Override
    public int oreValue(BlockPos p) {
        if (!level.hasChunkAt(p)) return 0;
        // Value comes from substrings of the registry path, highest tier first, so the first match
        // wins: a path containing "gold" scores 2, one containing "copper" scores 1, and an
        // unmatched ore scores 0.
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()).getPath();
        if (id.contains("diamond") || id.contains("emerald") || id.contains("debris")) return 3;
        if (id.contains("gold") || id.contains("redstone") || id.contains("lapis") || id.contains("quartz")) return 2;
        if (id.contains("iron") || id.contains("copper")) return 1;
        return 0;
    }

    @Override
    public int surface(int x, int z) {
        // Leaves are ignored here, so a tree canopy does not raise the surface height returned for
        // a column.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    @Override
    public boolean passable(BlockPos p) {
        return WorkerActions.passable(level, p);
    }

}
