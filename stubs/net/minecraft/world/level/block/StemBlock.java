// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;

/** A melon or pumpkin stem on farmland, ages 0..7. */
public class StemBlock extends Block {
    private final String seedId;

    StemBlock(BlockBehaviour.Properties properties, String seedId) {
        super(properties, StateProps.AGE_7);
        this.seedId = seedId;
    }

    @Override
    public Item asItem() {
        Item seed = Drops.item(seedId);
        return seed != null ? seed : super.asItem();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return StateProps.FARMLAND.supports(level, pos);
    }

    /** Up to three seeds, likelier the older the stem. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        int age = state.getValue(StateProps.AGE_7);
        return Drops.stack(asItem(), Drops.binomial(Drops.random(params), 3, (age + 1) / 15.0F));
    }
}
