// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** What cells are to a mob that walks. */
public class WalkNodeEvaluator extends NodeEvaluator {
    public WalkNodeEvaluator() {
    }

    /**
     * Doors: DOOR_OPEN when open, DOOR_WOOD_CLOSED when a closed wooden door, else BLOCKED; fences,
     * walls and closed gates: FENCE; fluids: WATER or LAVA; leaves: LEAVES; things that hurt (cactus,
     * berry bushes, wither roses, powder snow, fire): DANGER_OTHER; any other colliding block: BLOCKED.
     * A cell a mob passes through is WALKABLE over a colliding block, BLOCKED over a fence (its top
     * is too high to stand on), DANGER_OTHER over magma, and OPEN otherwise.
     */
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.getBlockState(pos);
        PathType own = typeOf(context, pos, state);
        if (own != null) return own;
        BlockPos belowPos = pos.below();
        BlockState below = context.getBlockState(belowPos);
        if (fenceLike(below)) return PathType.BLOCKED;
        if (below.is(Blocks.MAGMA_BLOCK)) return PathType.DANGER_OTHER;
        if (!below.getCollisionShape(context.level(), belowPos).isEmpty()) return PathType.WALKABLE;
        return PathType.OPEN;
    }

    /** The cell's own type, or null when a mob passes through it. */
    private static PathType typeOf(PathfindingContext context, BlockPos pos, BlockState state) {
        if (state.isAir()) return null;
        if (state.getBlock() instanceof DoorBlock door) {
            if (door.isOpen(state)) return PathType.DOOR_OPEN;
            return DoorBlock.isWoodenDoor(state) ? PathType.DOOR_WOOD_CLOSED : PathType.BLOCKED;
        }
        if (state.getBlock() instanceof FenceGateBlock) {
            return state.getValue(FenceGateBlock.OPEN) ? null : PathType.FENCE;
        }
        if (state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)) return PathType.FENCE;
        FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.LAVA)) return PathType.LAVA;
        if (fluid.is(FluidTags.WATER)) return PathType.WATER;
        if (state.is(BlockTags.LEAVES)) return PathType.LEAVES;
        // The host gives these blocks their own damage types and marks the cells beside them as
        // danger; this stub returns DANGER_OTHER for the blocks alone.
        if (state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.POWDER_SNOW) || state.is(BlockTags.FIRE)) {
            return PathType.DANGER_OTHER;
        }
        if (!state.getCollisionShape(context.level(), pos).isEmpty()) return PathType.BLOCKED;
        return null;
    }

    private static boolean fenceLike(BlockState state) {
        if (state.getBlock() instanceof FenceGateBlock) return !state.getValue(FenceGateBlock.OPEN);
        return state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS);
    }
}
