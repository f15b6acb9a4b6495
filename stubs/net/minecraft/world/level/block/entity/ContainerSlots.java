// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Package-internal: the item slots of a chest or barrel, and their NBT form. */
final class ContainerSlots {
    private final NonNullList<ItemStack> items;

    ContainerSlots(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    int size() {
        return items.size();
    }

    boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    ItemStack get(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    void set(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.size()) return;
        items.set(slot, stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack);
    }

    /** Takes up to amount items from the slot. */
    ItemStack remove(int slot, int amount) {
        ItemStack stack = get(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    /** {Items: [{Slot, id, count, ...}, ...]} for the filled slots. */
    void save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = stack.save(registries);
            // The host writes Slot as a byte and reads it as getByte & 255; this stub writes and
            // reads an int.
            entry.putInt("Slot", i);
            list.add(entry);
        }
        tag.put("Items", list);
    }

    void load(CompoundTag tag, HolderLookup.Provider registries) {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            set(entry.getInt("Slot"), ItemStack.parseOptional(registries, entry));
        }
    }
}
