// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** One input stack (smelting, stonecutting). */
public record SingleRecipeInput(ItemStack item) implements RecipeInput {
}
