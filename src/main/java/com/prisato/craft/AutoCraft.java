/*
 * Turns the game's crafting, stonecutting and smelting recipes into planner rules and runs the
 * planner against the command table's stock. indexOf builds one item-to-rules index per recipe
 * manager and caches it, and source wraps that index together with the fuel table. canCover and
 * shortages only report, while craft also applies a plan: it takes consumed items from the table,
 * inserts results and leftovers, and drops anything that does not fit above the table. A failed
 * craft puts the item on a 60-tick cooldown.
 */
package com.prisato.craft;

import com.prisato.block.CommandTableBlockEntity;
import com.prisato.craft.CraftPlanner.Kind;
import com.prisato.craft.CraftPlanner.Rule;
import com.prisato.craft.CraftPlanner.Source;
import com.prisato.craft.CraftPlanner.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Recipe-driven crafting for the command table. Adapts the game's recipes from the
 * {@link RecipeManager} into {@link CraftPlanner} rules and applies the planned steps
 * to the command table inventory. Recipe indexes are cached per recipe manager.
 */
public final class AutoCraft {
    /**
     * Burn times in ticks, kept in insertion order because the planner tries fuels in this order,
     * so coal is used before charcoal and the coal block comes last. For example, 200 ticks of
     * cooking costs one coal, and the other 1400 ticks are credited to later smelts.
     */
    private static final Map<Item, Integer> FUELS = new LinkedHashMap<>();
    static {
        FUELS.put(Items.COAL, 1600);
        FUELS.put(Items.CHARCOAL, 1600);
        FUELS.put(Items.COAL_BLOCK, 16000);
    }
    /** Per-RecipeManager indexes: produced item to its crafting rules. */
    private static final Map<RecipeManager, Map<Item, List<Rule<Item>>>> INDEXES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AutoCraft() {}

    /** Collapses an ingredient list into {alternatives: quantity needed}. */
    static Map<List<Item>, Integer> groupsOf(List<Ingredient> ingredients) {
        // Blank grid slots are skipped. The options are deduplicated because an ingredient can
        // list several stacks of the same item.
        Map<List<Item>, Integer> groups = new LinkedHashMap<>();
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            List<Item> options = new ArrayList<>();
            for (ItemStack stack : ingredient.getItems()) {
                if (!options.contains(stack.getItem())) options.add(stack.getItem());
            }
            // Keys compare as lists, so slots with the same alternatives in the same order add up.
            // Two plank slots give {[planks...]: 2}, but the same items in a different order stay
            // a separate group.
            if (!options.isEmpty()) groups.merge(options, 1, Integer::sum);
        }
        return groups;
    }

    /** Indexes a list of generic recipes as {@link Rule}s onto their result item. */
    private static <T extends Recipe<?>> void addRules(Map<Item, List<Rule<Item>>> index,
                                                       List<RecipeHolder<T>> holders,
                                                       Kind kind, Level level) {
        for (RecipeHolder<T> holder : holders) {
            Recipe<?> recipe = holder.value();
            ItemStack result = recipe.getResultItem(level.registryAccess());
            // Recipes with no result or no usable ingredients never become rules.
            if (result.isEmpty()) continue;
            Map<List<Item>, Integer> groups = groupsOf(recipe.getIngredients());
            if (groups.isEmpty()) continue;
            // Only cooking recipes get a cook time. Zero tells the planner to charge no fuel.
            int cook = recipe instanceof AbstractCookingRecipe cooking
                    ? cooking.getCookingTime() : 0;
            // One item can have several rules, one for each recipe that produces it.
            index.computeIfAbsent(result.getItem(), k -> new ArrayList<>())
                    .add(new Rule<>(kind, groups, result.getItem(), result.getCount(), cook));
        }
    }

    private static Map<Item, List<Rule<Item>>> indexOf(Level level) {
        RecipeManager manager = level.getRecipeManager();
        Map<Item, List<Rule<Item>>> index = INDEXES.get(manager);
        // The index is built once per manager. Entries go away together with their manager because
        // the map holds it weakly.
        if (index != null) return index;
        index = new HashMap<>();
        // Only crafting recipes that CraftingHelper.isCraftable accepts are indexed.
        List<RecipeHolder<CraftingRecipe>> crafting = new ArrayList<>();
        for (RecipeHolder<CraftingRecipe> holder : manager.getAllRecipesFor(RecipeType.CRAFTING)) {
            if (CraftingHelper.isCraftable(holder, level.registryAccess())) {
                crafting.add(holder);
            }
        }
        // Stonecutting and smelting recipes are added unfiltered, but crafting recipes only after
        // the isCraftable check.
        addRules(index, crafting, Kind.CRAFT, level);
        addRules(index, manager.getAllRecipesFor(RecipeType.STONECUTTING), Kind.CUT, level);
        addRules(index, manager.getAllRecipesFor(RecipeType.SMELTING), Kind.SMELT, level);
        for (List<Rule<Item>> list : index.values()) {
            // The planner tries rules in this order, and strict planning takes the first one that
            // works. Crafting comes before cutting, which comes before smelting, and within a kind
            // the rules with fewer ingredient groups come first.
            list.sort(Comparator.<Rule<Item>>comparingInt(r -> r.kind().ordinal())
                    .thenComparingInt(r -> r.groups().size()));
        }
        INDEXES.put(manager, index);
        return index;
    }

    private static Source<Item> source(Level level) {
        Map<Item, List<Rule<Item>>> index = indexOf(level);
        return new Source<>() {
            @Override
            public List<Rule<Item>> rulesFor(Item item) {
                return index.getOrDefault(item, List.of());
            }
            @Override
            public Item containerOf(Item item) {
                // The planner treats null as leaving nothing behind. An item with a remainder,
                // such as a filled bucket, leaves its container in stock.
                return item.getCraftingRemainingItem();
            }
            @Override
            public Map<Item, Integer> fuels() {
                return FUELS;
            }
            @Override
            public Item defaultFuel() {
                return Items.COAL;
            }
        };
    }

    /** Whether {@code owned} plus what can be crafted from it covers {@code need}. */
    public static boolean canCover(Level level, Map<Item, Integer> owned, Map<Item, Integer> need) {
        return CraftPlanner.canCover(source(level), owned, need);
    }

    /** What would still be missing to cover {@code need}, per the same planner. */
    public static Map<Item, Integer> shortages(Level level, Map<Item, Integer> owned,
                                               Map<Item, Integer> need) {
        return CraftPlanner.shortages(source(level), owned, need);
    }

    /**
     * Crafts {@code missing} units of {@code wanted} from raw materials when inputs allow.
     * Applies the whole plan to the command table inventory and reports whether it succeeded;
     * on failure the item is put on a short crafting cooldown.
     */
    public static boolean craft(ServerLevel level, CommandTableBlockEntity table,
                                Item wanted, int missing) {
        long now = level.getGameTime();
        // Nothing to make counts as success, and no cooldown is checked or set.
        if (missing <= 0) return true;
        // While the item is cooling down, craft fails without planning.
        if (table.craftCooling(wanted, now)) return false;
        // The target is the current count of wanted plus missing, planned from the table's totals.
        List<Step<Item>> steps = CraftPlanner.plan(source(level), table.totals(), wanted, missing);
        if (steps == null || !apply(level, table, steps)) {
            // A failed plan and a failed apply both cool the item for 60 game ticks, counted from
            // the time read at the start.
            table.coolCraft(wanted, now + 60L);
            return false;
        }
        return true;
    }

    private static boolean apply(ServerLevel level, CommandTableBlockEntity table,
                                 List<Step<Item>> steps) {
        for (Step<Item> step : steps) {
            for (Map.Entry<Item, Integer> e : step.consume().entrySet()) {
                // If a take fails partway, apply returns false. Items already taken or given by
                // earlier steps stay as they are.
                if (!table.take(e.getKey(), e.getValue())) return false;
            }
            // Results are inserted after that step's inputs are taken, so later steps can consume
            // them.
            give(level, table, step.result(), step.count());
            step.leftovers().forEach((item, n) -> give(level, table, item, n));
        }
        return true;
    }

    private static void give(ServerLevel level, CommandTableBlockEntity table,
                             Item item, int count) {
        for (int left = count; left > 0; ) {
            // Items are inserted in chunks no larger than the default stack size. For example, 100
            // of a 64-stack item go in as 64, then 36.
            int n = Math.min(left, item.getDefaultMaxStackSize());
            ItemStack rest = table.insert(new ItemStack(item, n));
            if (!rest.isEmpty()) {
                // Whatever the table cannot hold is dropped one block above it, so the full count
                // is always handed out.
                Block.popResource(level, table.getBlockPos().above(), rest);
            }
            left -= n;
        }
    }
}
