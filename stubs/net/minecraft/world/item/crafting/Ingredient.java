// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/** The items one recipe slot accepts: a fixed list, or the members of an item tag. */
public final class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike like : items) {
            Item item = like == null ? null : like.asItem();
            if (item != null && item != Items.AIR && !list.contains(item)) list.add(item);
        }
        return new Ingredient(List.copyOf(list), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(null, tag);
    }

    private List<Item> options() {
        if (tag == null) return items;
        List<Item> members = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item != Items.AIR && tag.contains(item)) members.add(item);
        }
        return members;
    }

    /** One stack of each accepted item. */
    public ItemStack[] getItems() {
        List<Item> options = options();
        ItemStack[] stacks = new ItemStack[options.size()];
        for (int i = 0; i < stacks.length; i++) stacks[i] = new ItemStack(options.get(i));
        return stacks;
    }

    public boolean isEmpty() {
        return options().isEmpty();
    }

    /** An empty ingredient accepts only an empty stack; others accept any stack of their items. */
    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        List<Item> options = options();
        if (options.isEmpty()) return stack.isEmpty();
        return !stack.isEmpty() && options.contains(stack.getItem());
    }
}
