// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An item with a count, damage, and (from saved data only) a custom name and an enchanted flag.
 * A stack of air or of zero or fewer items is empty.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, 0, null, false);

    private final Item item;
    private int count;
    private int damage;
    private String customName;
    private boolean enchanted;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, 0, null, false);
    }

    private ItemStack(Item item, int count, int damage, String customName, boolean enchanted) {
        this.item = item;
        this.count = count;
        this.damage = damage;
        this.customName = customName;
        this.enchanted = enchanted;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    /** Same item, damage, name and enchanted flag: stacks that may merge. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() && b.isEmpty()) return true;
        return isSameItem(a, b) && a.damage == b.damage && a.enchanted == b.enchanted
                && Objects.equals(a.customName, b.customName);
    }

    /** The stack as {id, count} (plus damage, name and enchanted when set); empty stacks give an empty tag. */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The game throws when saving an empty stack; here an empty stack gives an empty tag.
        if (isEmpty()) return tag;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        tag.putString("id", id == null ? "minecraft:air" : id.toString());
        tag.putInt("count", count);
        // The game keeps damage, name and similar data under a components tag, not as top-level
        // keys like these.
        if (damage > 0) tag.putInt("damage", damage);
        if (customName != null) tag.putString("name", customName);
        if (enchanted) tag.putBoolean("enchanted", true);
        return tag;
    }

    /** Reads what save wrote; a missing or unknown id gives EMPTY. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || !tag.contains("id")) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        int count = tag.contains("count") ? tag.getInt("count") : tag.contains("Count") ? tag.getByte("Count") : 1;
        ItemStack stack = new ItemStack(item, count, tag.getInt("damage"),
                tag.contains("name") ? tag.getString("name") : null, tag.getBoolean("enchanted"));
        return stack.isEmpty() ? EMPTY : stack;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, damage, customName, enchanted);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** Takes up to amount items off this stack into a new stack. */
    public ItemStack split(int amount) {
        int n = Math.min(amount, count);
        if (isEmpty() || n <= 0) return EMPTY;
        ItemStack taken = copyWithCount(n);
        shrink(n);
        return taken;
    }

    public DataComponentPatch getComponentsPatch() {
        // Always empty here, even with a custom name or damage, unlike the game, which returns the
        // stack's own changes.
        return DataComponentPatch.EMPTY;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this == EMPTY) return;
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getDamageValue() {
        return damage;
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.maxDamage;
    }

    /** How fast this stack digs the block: a digger's tier speed on its own blocks, 1 otherwise. */
    public float getDestroySpeed(BlockState state) {
        Item it = getItem();
        if (it instanceof DiggerItem digger) {
            return state.is(digger.mineable) ? digger.tier.getSpeed() : 1.0F;
        }
        if (it instanceof SwordItem) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // The game's swords cut cobwebs at speed 15, not 1.5 as here.
            boolean cobweb = id != null && id.getPath().equals("cobweb");
            return cobweb || state.is(BlockTags.LEAVES) ? 1.5F : 1.0F;
        }
        return 1.0F;
    }

    /** True when the block drops something when mined with this stack. */
    public boolean isCorrectToolForDrops(BlockState state) {
        if (!state.requiresCorrectToolForDrops()) return true;
        return getItem() instanceof DiggerItem digger && state.is(digger.mineable);
    }

    public Component getHoverName() {
        return customName != null ? Component.literal(customName) : getItem().getDescription();
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean is(TagKey<Item> tag) {
        return tag.contains(getItem());
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public boolean isEnchanted() {
        return enchanted;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
