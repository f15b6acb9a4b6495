// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Package-internal: drop rules of the vanilla blocks that do not simply drop themselves. */
final class Drops {
    private Drops() {
    }

    /** What a block drops for a break (the tool check is already done). */
    interface Rule {
        List<ItemStack> drops(Block block, BlockState state, LootParams.Builder params);
    }

    /** The registered item with that vanilla id, or null. */
    static Item item(String path) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.withDefaultNamespace(path)).orElse(null);
    }

    /** A list holding count of the item (empty for no item or no count). */
    static List<ItemStack> stack(Item item, int count) {
        List<ItemStack> out = new ArrayList<>();
        if (item != null && count > 0) {
            ItemStack stack = new ItemStack(item, count);
            if (!stack.isEmpty()) out.add(stack);
        }
        return out;
    }

    /** The level's random; a fresh one when the roll has no level. */
    static RandomSource random(LootParams.Builder params) {
        return params.getLevel() != null ? params.getLevel().random : RandomSource.create();
    }

    static boolean shears(LootParams.Builder params) {
        ItemStack tool = params.getOptionalParameter(LootContextParams.TOOL);
        if (tool == null || tool.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(tool.getItem());
        return id != null && id.getPath().equals("shears");
    }

    /** Successes in n tries of chance p. */
    static int binomial(RandomSource random, int n, float p) {
        int hits = 0;
        for (int i = 0; i < n; i++) {
            if (random.nextFloat() < p) hits++;
        }
        return hits;
    }

    /** Another item, min..max of it; the block's own item when that item is not registered. */
    static Rule other(String path, int min, int max) {
        return (block, state, params) -> {
            Item item = item(path);
            if (item == null) return stack(block.asItem(), 1);
            int count = min + (max > min ? random(params).nextInt(max - min + 1) : 0);
            return stack(item, count);
        };
    }

    /** Nothing at all. */
    static final Rule NOTHING = (block, state, params) -> new ArrayList<>();

    /** Only with shears (vines, leaves, dead bushes). */
    static final Rule SHEARS_ONLY = (block, state, params) ->
            shears(params) ? stack(block.asItem(), 1) : new ArrayList<>();

    /** Grass and ferns: themselves with shears, else wheat seeds one time in eight. */
    static final Rule GRASS = (block, state, params) -> {
        if (shears(params)) return stack(block.asItem(), 1);
        return random(params).nextInt(8) == 0 ? stack(item("wheat_seeds"), 1) : new ArrayList<>();
    };
}
