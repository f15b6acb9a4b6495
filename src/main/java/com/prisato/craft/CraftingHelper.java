package com.prisato.craft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * One crafting-table recipe on its own: whether the command table may craft it at all, and
 * what one craft of it takes from the stock.
 */
public final class CraftingHelper {

    private CraftingHelper() {}

    /**
     * An ordinary recipe with a fixed result and at least one ingredient. Special recipes
     * (dyeing, map copying, fireworks) work out their result from the grid, so they are refused.
     */
    public static boolean isCraftable(RecipeHolder<CraftingRecipe> holder, RegistryAccess registries) {
        CraftingRecipe recipe = holder.value();
        // A non-empty group map means at least one ingredient slot holds something.
        return !recipe.isSpecial()
                && !recipe.getResultItem(registries).isEmpty()
                && !AutoCraft.groupsOf(recipe.getIngredients()).isEmpty();
    }

    /**
     * The items one craft consumes, choosing for each ingredient an alternative the stock can
     * still pay for; null when the stock falls short.
     */
    public static Map<Item, Integer> plan(CraftingRecipe recipe, ToIntFunction<Item> stock) {
        Map<Item, Integer> used = new LinkedHashMap<>();
        for (Map.Entry<List<Item>, Integer> group : AutoCraft.groupsOf(recipe.getIngredients()).entrySet()) {
            // The value is how many slots share this list of alternatives. Example: four plank
            // slots listing oak then spruce, with oak 3 and spruce 5 in stock, take oak 3 and then
            // spruce 1.
            int left = group.getValue();
            // Alternatives are tried in the recipe's order; what earlier slots took is no longer
            // in stock, so two slots of one item need two.
            for (Item option : group.getKey()) {
                if (left == 0) break;
                int spare = stock.applyAsInt(option) - used.getOrDefault(option, 0);
                // An item with zero or negative spare stock is skipped.
                if (spare <= 0) continue;
                int take = Math.min(spare, left);
                used.merge(option, take, Integer::sum);
                left -= take;
            }
            // One group falling short fails the whole craft; nothing taken for earlier groups is
            // returned.
            if (left > 0) return null;
        }
        // Items come out in the order they were first taken.
        return used;
    }
}
