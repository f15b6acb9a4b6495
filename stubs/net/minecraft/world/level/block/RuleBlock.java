// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;

/**
 * Package-internal: a vanilla block with an optional soil rule (plants, torches) and an optional
 * drop rule (stone gives cobblestone, grass gives dirt, ...), plus any state properties.
 */
class RuleBlock extends Block {
    private final StateProps.Soil soil;
    private final Drops.Rule drops;

    RuleBlock(BlockBehaviour.Properties properties, StateProps.Soil soil, Drops.Rule drops, Property<?>... stateProperties) {
        super(properties, stateProperties);
        this.soil = soil;
        this.drops = drops;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return soil == null || soil.supports(level, pos);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return drops == null ? super.getDrops(state, params) : drops.drops(this, state, params);
    }
}
