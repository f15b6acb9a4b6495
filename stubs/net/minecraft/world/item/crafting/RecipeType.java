// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item.crafting;

/** The kind of station a recipe is made at. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = named("crafting");
    RecipeType<SmeltingRecipe> SMELTING = named("smelting");
    RecipeType<StonecutterRecipe> STONECUTTING = named("stonecutting");

    /**
     * Unregistered here, unlike the game's types.
     */
    private static <T extends Recipe<?>> RecipeType<T> named(String name) {
        return new RecipeType<T>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
