// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;

/** Nether wart on soul sand, ages 0..3. */
public class NetherWartBlock extends Block {
    public static final IntegerProperty AGE = StateProps.AGE_3;

    public NetherWartBlock(BlockBehaviour.Properties properties) {
        super(properties, AGE);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        ResourceLocation below = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos.below()).getBlock());
        return below != null && below.getPath().equals("soul_sand");
    }

    /** Grown: two to four warts; young: one. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Fortune is ignored here; Minecraft adds to a grown wart's count with it.
        int count = state.getValue(AGE) >= 3 ? 2 + Drops.random(params).nextInt(3) : 1;
        return Drops.stack(asItem(), count);
    }
}
