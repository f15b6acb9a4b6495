// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;

/** Leaves: natural ones (persistent false) belong to a tree; placed ones are persistent. */
public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties, DISTANCE, PERSISTENT, BlockStateProperties.WATERLOGGED);
        registerDefaultState(defaultBlockState().setValue(DISTANCE, 7));
    }

    /** Leaves a player places never decay. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(PERSISTENT, true);
    }

    /** Only shears take leaves. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Shears only here; Minecraft's leaves also take silk touch, else sometimes drop saplings.
        return Drops.SHEARS_ONLY.drops(this, state, params);
    }
}
