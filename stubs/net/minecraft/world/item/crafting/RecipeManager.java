// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A few vanilla recipes as plain data. Items are looked up by id; a recipe naming an item the
 * item registry lacks is left out.
 */
public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();

    /**
     * The game loads recipes from data packs; here a fixed handful is built in.
     */
    public RecipeManager() {
        Bootstrap.bootStrap();
        Ingredient planks = Ingredient.of(ItemTags.PLANKS);
        Ingredient none = null; // a free slot of a pattern

        // The game's recipe takes any member of the oak logs tag; only oak_log here.
        shapeless("oak_planks", "oak_planks", 4, of("oak_log"));
        shaped("stick", "stick", 4, 1, 2, planks, planks);
        shaped("crafting_table", "crafting_table", 1, 2, 2, planks, planks, planks, planks);
        shaped("chest", "chest", 1, 3, 3, planks, planks, planks, planks, none, planks, planks, planks, planks);
        shaped("torch", "torch", 4, 1, 2, of("coal", "charcoal"), of("stick"));
        Ingredient iron = of("iron_ingot");
        Ingredient stick = of("stick");
        shaped("iron_pickaxe", "iron_pickaxe", 1, 3, 3, iron, iron, iron, none, stick, none, none, stick, none);
        Ingredient oak = of("oak_planks");
        shaped("oak_fence", "oak_fence", 3, 3, 2, oak, stick, oak, oak, stick, oak);
        Ingredient cobble = of("cobblestone");
        // The game's furnace takes any stone crafting material, not only cobblestone.
        shaped("furnace", "furnace", 1, 3, 3, cobble, cobble, cobble, cobble, none, cobble, cobble, cobble, cobble);
        Ingredient wheat = of("wheat");
        shaped("bread", "bread", 1, 3, 1, wheat, wheat, wheat);
        // special: a shaped pattern whose real result the game works out from the map in the grid
        Ingredient paper = of("paper");
        special("map_extending", "filled_map", 1, 3, 3, paper, paper, paper, paper, of("filled_map"), paper, paper, paper, paper);

        smelting("iron_ingot_from_smelting_iron_ore", "iron_ore", "iron_ingot", 200);
        // The game smelts any log that burns into charcoal; only oak logs here.
        smelting("charcoal", "oak_log", "charcoal", 200);
        smelting("stone", "cobblestone", "stone", 200);
        smelting("glass", "sand", "glass", 200);

        stonecutting("stone_bricks_from_stone_stonecutting", "stone", "stone_bricks", 1);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The recipes of one type, in the order they were added. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : byType.getOrDefault(type, List.of())) out.add((RecipeHolder<T>) holder);
        return out;
    }

    private static Item item(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
    }

    /** An ingredient of the named items that exist (empty when none does). */
    private static Ingredient of(String... paths) {
        List<Item> found = new ArrayList<>();
        for (String path : paths) {
            Item item = item(path);
            if (item != null) found.add(item);
        }
        return Ingredient.of(found.toArray(new Item[0]));
    }

    private static ItemStack result(String path, int count) {
        Item item = item(path);
        return item == null ? null : new ItemStack(item, count);
    }

    private void add(RecipeType<?> type, String id, Recipe<?> recipe) {
        RecipeHolder<?> holder = new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), recipe);
        byId.put(holder.id(), holder);
        byType.computeIfAbsent(type, t -> new ArrayList<>()).add(holder);
    }

    private static NonNullList<Ingredient> list(Ingredient... ingredients) {
        NonNullList<Ingredient> list = NonNullList.create();
        for (Ingredient ingredient : ingredients) list.add(ingredient);
        return list;
    }

    private void shapeless(String id, String result, int count, Ingredient... ingredients) {
        ItemStack out = result(result, count);
        for (Ingredient ingredient : ingredients) if (ingredient.isEmpty()) return;
        if (out != null) add(RecipeType.CRAFTING, id, new ShapelessRecipe(list(ingredients), out));
    }

    /**
     * Width x height ingredients row by row, null for a free slot; the recipe is left out if a
     * slot meant to be filled resolves to no item.
     */
    private void shaped(String id, String result, int count, int width, int height, Ingredient... pattern) {
        shaped(false, id, result, count, width, height, pattern);
    }

    /** A shaped recipe marked special (its fixed result stands for one the game computes from the grid). */
    private void special(String id, String result, int count, int width, int height, Ingredient... pattern) {
        shaped(true, id, result, count, width, height, pattern);
    }

    private void shaped(boolean special, String id, String result, int count, int width, int height, Ingredient... pattern) {
        ItemStack out = result(result, count);
        if (out == null) return;
        Ingredient[] slots = new Ingredient[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] != null && pattern[i].isEmpty()) return;
            slots[i] = pattern[i] == null ? Ingredient.of() : pattern[i];
        }
        ShapedRecipe recipe = special
                ? new ShapedRecipe(width, height, list(slots), out) {
                    @Override
                    public boolean isSpecial() {
                        return true;
                    }
                }
                : new ShapedRecipe(width, height, list(slots), out);
        add(RecipeType.CRAFTING, id, recipe);
    }

    private void smelting(String id, String input, String result, int ticks) {
        Item in = item(input);
        ItemStack out = result(result, 1);
        if (in != null && out != null) add(RecipeType.SMELTING, id, new SmeltingRecipe(Ingredient.of(in), out, ticks));
    }

    private void stonecutting(String id, String input, String result, int count) {
        Item in = item(input);
        ItemStack out = result(result, count);
        if (in != null && out != null) add(RecipeType.STONECUTTING, id, new StonecutterRecipe(Ingredient.of(in), out));
    }
}
