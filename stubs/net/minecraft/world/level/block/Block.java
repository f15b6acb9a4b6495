// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** A block: its behaviour, its states and its item. Registered in BuiltInRegistries.BLOCK by Blocks. */
public class Block extends BlockBehaviour implements ItemLike {
    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Host plumbing: a block with state properties; the first value of each is the default. */
    protected Block(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
        super(properties, stateProperties);
    }

    /**
     * What the block drops when broken with the tool (which may be empty): nothing when the block
     * needs the right tool and this is not it, else the block's own drops.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
            Entity entity, ItemStack tool) {
        if (state.isAir()) return new ArrayList<>();
        ItemStack used = tool == null ? ItemStack.EMPTY : tool;
        if (state.requiresCorrectToolForDrops() && !used.isCorrectToolForDrops(state)) return new ArrayList<>();
        // blockEntity never reaches the loot params, unlike the game's getDrops, which also makes
        // no tool check.
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, used)
                .withParameter(LootContextParams.THIS_ENTITY, entity);
        Block block = state.getBlock();
        return block.getDrops(state, params);
    }

    /** The block's numeric id in the block registry (-1 when it is not registered). */
    public static int getId(BlockState state) {
        if (state == null) return 0;
        // Gives the block's id, unlike the game, which gives the state's own id and 0 when
        // unknown.
        return ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).getId(state.getBlock());
    }

    /** Spawns the stack as an item entity near the middle of the block (server side only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // No doTileDrops gamerule check, unlike the game.
        if (level.isClientSide || stack == null || stack.isEmpty()) return;
        double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack));
    }

    /** The block's item (air when it has none). */
    @Override
    public Item asItem() {
        Bootstrap.bootStrap();
        Item item = BlockItem.BY_BLOCK.get(this);
        return item != null ? item : Items.AIR;
    }

    /** The state to place for this use; null refuses the placement. */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Called after a placer set the block. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        boolean registered = id != null && BuiltInRegistries.BLOCK.getOptional(id).orElse(null) == this;
        return "Block{" + (registered ? id.toString() : getClass().getName()) + "}";
    }
}
