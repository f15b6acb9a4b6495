// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * An ender chest. Its items belong to the player who opens it, which the stand-in does not model,
 * so it carries no block entity of its own.
 */
public class EnderChestBlock extends BaseEntityBlock {
    private static final MapCodec<EnderChestBlock> CODEC = simpleCodec(EnderChestBlock::new);

    public EnderChestBlock(BlockBehaviour.Properties properties) {
        super(properties, StateProps.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Null here; Minecraft's ender chest creates its own block entity.
        return null;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(StateProps.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }
}
