// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;

/** A crop on farmland that grows through ages 0..7. */
public class CropBlock extends Block {
    public static final IntegerProperty AGE = StateProps.AGE_7;
    private static final int MAX_AGE = 7;

    private final String seedId;
    private final String produceId;

    public CropBlock(BlockBehaviour.Properties properties) {
        this(properties, "wheat_seeds", "wheat");
    }

    /** A crop planted from the seed item and giving the produce item when grown (they may be one item). */
    CropBlock(BlockBehaviour.Properties properties, String seedId, String produceId) {
        super(properties, AGE);
        this.seedId = seedId;
        this.produceId = produceId;
    }

    public boolean isMaxAge(BlockState state) {
        return state.getValue(AGE) >= MAX_AGE;
    }

    /** The item that plants this crop: the seed item. */
    @Override
    public Item asItem() {
        Item seed = Drops.item(seedId);
        return seed != null ? seed : super.asItem();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Farmland only; Minecraft's crop also needs light 8 or open sky.
        return StateProps.FARMLAND.supports(level, pos);
    }

    /**
     * Grown: the produce plus a few seeds (for crops whose seed is the produce, one to four of it);
     * young: one seed.
     */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        Item seed = asItem();
        if (!isMaxAge(state)) return Drops.stack(seed, 1);
        RandomSource random = Drops.random(params);
        // Tries stay at three; Minecraft adds the fortune level.
        int bonus = Drops.binomial(random, 3, 0.5714286F);
        Item produce = Drops.item(produceId);
        if (produce == null || produce == seed) return Drops.stack(seed, 1 + bonus);
        List<ItemStack> out = Drops.stack(produce, 1);
        out.addAll(Drops.stack(seed, 1 + bonus));
        return out;
    }
}
