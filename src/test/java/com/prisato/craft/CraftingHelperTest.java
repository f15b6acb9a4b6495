/*
 * Checks CraftingHelper against crafting recipes looked up by id. plan is fed a stock count per
 * item and picks, for each ingredient slot, an item the stock holds, totalling what the craft
 * takes, or yields null when any slot can't be filled. isCraftable accepts oak_planks and refuses
 * map_extending.
 */
package com.prisato.craft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import org.junit.jupiter.api.Test;

/** CraftingHelper's rules on the stand-in's recipes: which alternative a craft takes, shortfalls, refused recipes. */
class CraftingHelperTest {
    /**
     * Each test instance gets its own RecipeManager, and every id below is resolved in it under
     * the default namespace.
     */
    private final RecipeManager recipes = new RecipeManager();

    /**
     * byKey yields a holder of any recipe type, so the cast is unchecked; each id used here names
     * a crafting recipe, and orElseThrow fails the test at once on an unknown id.
     */
    @SuppressWarnings("unchecked")
    private RecipeHolder<CraftingRecipe> recipe(String id) {
        return (RecipeHolder<CraftingRecipe>) recipes.byKey(ResourceLocation.withDefaultNamespace(id)).orElseThrow();
    }

    /**
     * Turns the stock map into the count function plan takes, with any item not in the map
     * counting as 0.
     */
    private static Map<Item, Integer> plan(RecipeHolder<CraftingRecipe> holder, Map<Item, Integer> stock) {
        return CraftingHelper.plan(holder.value(), it -> stock.getOrDefault(it, 0));
    }

    @Test
    void planTakesTheAlternativeInStockAndCountsEverySlot() {
        // torch: coal OR charcoal, then a stick
        assertEquals(Map.of(Items.CHARCOAL, 1, Items.STICK, 1),
                plan(recipe("torch"), Map.of(Items.CHARCOAL, 3, Items.STICK, 1)));
        // Coal fills the first slot, but with no stick held the recipe can't be completed, so
        // there is no plan.
        assertNull(plan(recipe("torch"), Map.of(Items.COAL, 1)));
        // stick: two plank slots need two planks
        assertEquals(Map.of(Items.OAK_PLANKS, 2), plan(recipe("stick"), Map.of(Items.OAK_PLANKS, 2)));
        // One plank covers only one of the two slots, so the result is null rather than a partial
        // plan.
        assertNull(plan(recipe("stick"), Map.of(Items.OAK_PLANKS, 1)));
    }

    @Test
    void onlyOrdinaryRecipesAreCraftable() {
        RegistryAccess registries = RegistryAccess.BUILTIN;
        assertTrue(CraftingHelper.isCraftable(recipe("oak_planks"), registries));
        assertFalse(CraftingHelper.isCraftable(recipe("map_extending"), registries));
    }
}
