// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A chest: 27 slots in its block entity. Two chests side by side facing the same way join as a
 * double chest (TYPE left and right); breaking either half leaves the other single again.
 */
public class ChestBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = StateProps.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);
    private static final MapCodec<ChestBlock> CODEC = simpleCodec(ChestBlock::new);

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties, FACING, TYPE, BlockStateProperties.WATERLOGGED);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** The side the other half of a double chest is on. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** Faces the placer, and joins a single chest of the same kind beside it that faces the same way. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Sneaking does not stop the join, and WATERLOGGED keeps its default. The game keeps a
        // sneaking placer's chest single and waterlogs a chest placed in water.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState().setValue(FACING, facing);
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        if (joinable(level.getBlockState(pos.relative(facing.getClockWise())), facing)) {
            return state.setValue(TYPE, ChestType.LEFT);
        }
        if (joinable(level.getBlockState(pos.relative(facing.getCounterClockWise())), facing)) {
            return state.setValue(TYPE, ChestType.RIGHT);
        }
        return state;
    }

    private boolean joinable(BlockState other, Direction facing) {
        return other.is(this) && other.getValue(TYPE) == ChestType.SINGLE && other.getValue(FACING) == facing;
    }

    /** A double half tells its partner to become the other half. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (state.getValue(TYPE) == ChestType.SINGLE || oldState.is(this)) return;
        BlockPos partnerPos = pos.relative(getConnectedDirection(state));
        BlockState partner = level.getBlockState(partnerPos);
        if (joinable(partner, state.getValue(FACING))) {
            ChestType other = state.getValue(TYPE) == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT;
            level.setBlock(partnerPos, partner.setValue(TYPE, other), 3);
        }
    }

    /** The items spill out when the chest goes; a double partner becomes single. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!newState.is(this)) {
            // No comparator update after spilling, unlike the game.
            ContainerDrops.spill(level, pos);
            if (state.getValue(TYPE) != ChestType.SINGLE) {
                BlockPos partnerPos = pos.relative(getConnectedDirection(state));
                BlockState partner = level.getBlockState(partnerPos);
                if (partner.is(this) && partner.getValue(TYPE) != ChestType.SINGLE
                        && partnerPos.relative(getConnectedDirection(partner)).equals(pos)) {
                    level.setBlock(partnerPos, partner.setValue(TYPE, ChestType.SINGLE), 3);
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
