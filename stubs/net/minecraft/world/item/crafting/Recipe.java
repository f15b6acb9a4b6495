// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    /** One ingredient per input slot (an empty ingredient for a slot left free). */
    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    /**
     * No matches or assemble here, unlike the game's recipes, which declare both.
     */
    ItemStack getResultItem(HolderLookup.Provider registries);

    /** Special recipes (dyeing, map cloning, ...) have no fixed ingredients. */
    default boolean isSpecial() {
        return false;
    }
}
