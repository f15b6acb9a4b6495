// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Package-internal: the halves of a two-tall block (doors, tall plants), which go together. */
final class TwoTall {
    private TwoTall() {
    }

    static boolean upper(BlockState state) {
        return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
    }

    /** The lower half may be placed at the clicked cell: the upper one has a replaceable cell in the world. */
    static boolean roomAbove(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        return pos.getY() < level.getMaxBuildHeight() - 1 && level.getBlockState(pos.above()).canBeReplaced();
    }

    /** Sets the upper half above the placed lower half. */
    static void placeUpper(Level level, BlockPos pos, BlockState lower) {
        level.setBlock(pos.above(), lower.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 3);
    }

    /** Where the other half of the state at pos stands. */
    static BlockPos otherPos(BlockState state, BlockPos pos) {
        return upper(state) ? pos.below() : pos.above();
    }

    /** The other is the opposite half of the same block. */
    static boolean isOtherHalf(BlockState state, BlockState other) {
        return other.is(state.getBlock()) && upper(other) != upper(state);
    }

    /** An upper half stands on its lower half. */
    static boolean upperOnLower(BlockState upper, LevelReader level, BlockPos pos) {
        return isOtherHalf(upper, level.getBlockState(pos.below()));
    }

    /** The half at pos goes for newState: unless that is the same block, the other half goes too. */
    static void removeOtherHalf(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (newState.is(state.getBlock())) return;
        BlockPos otherPos = otherPos(state, pos);
        if (isOtherHalf(state, level.getBlockState(otherPos))) {
            level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), 35);
        }
    }
}
