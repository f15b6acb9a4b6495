// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item.crafting;

/** The items of a crafting grid (only named as the input type of crafting recipes). */
public class CraftingInput implements RecipeInput {
    /**
     * Holds no items and cannot be created, unlike the game's crafting input.
     */
    private CraftingInput() {
    }
}
