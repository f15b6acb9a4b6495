// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's items: 36 main slots (0-8 the hotbar), 4 armour slots (feet, legs, chest, head) and
 * the offhand; as a container, slots 0-35, 36-39 and 40. Saved as a list of {Slot, id, count}
 * (armour at Slot 100-103, offhand at 150, as in the game).
 */
public class Inventory implements Container {
    private static final int MAIN_SIZE = 36;
    private static final int ARMOR_SIZE = 4;
    private static final int HOTBAR_SIZE = 9;

    public final Player player;
    /** Host plumbing (real name): the selected hotbar slot, 0-8. */
    public int selected;

    private final ItemStack[] items = new ItemStack[MAIN_SIZE];
    private final ItemStack[] armor = new ItemStack[ARMOR_SIZE];
    private final ItemStack[] offhand = new ItemStack[1];

    public Inventory(Player player) {
        this.player = player;
        clearContent();
    }

    /** Host plumbing (real name): the stack in the selected hotbar slot. */
    public ItemStack getSelected() {
        return selected >= 0 && selected < HOTBAR_SIZE ? items[selected] : ItemStack.EMPTY;
    }

    /**
     * Puts the stack in: first onto stacks of the same item (up to their stack size), then into
     * empty main slots. The given stack shrinks by what went in; true when all of it did.
     */
    public boolean add(ItemStack stack) {
        // Leftovers stay in the stack even for creative players. The game empties the stack and
        // returns true for them.
        if (stack == null || stack.isEmpty()) return false;
        int limit = Math.min(stack.getMaxStackSize(), getMaxStackSize());
        for (int i : mergeOrder()) {
            ItemStack here = i == -1 ? offhand[0] : items[i];
            if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, stack)) continue;
            int move = Math.min(stack.getCount(), limit - here.getCount());
            if (move <= 0) continue;
            here.grow(move);
            stack.shrink(move);
            if (stack.isEmpty()) return true;
        }
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (!items[i].isEmpty()) continue;
            int move = Math.min(stack.getCount(), limit);
            items[i] = stack.copyWithCount(move);
            stack.shrink(move);
            if (stack.isEmpty()) return true;
        }
        return false;
    }

    /** The selected slot, the offhand (-1), then the main slots in order. */
    private int[] mergeOrder() {
        int[] order = new int[MAIN_SIZE + 1];
        int n = 0;
        if (selected >= 0 && selected < HOTBAR_SIZE) order[n++] = selected;
        order[n++] = -1;
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (i != selected) order[n++] = i;
        }
        return Arrays.copyOf(order, n);
    }

    /** Appends every non-empty slot to the list and returns it. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < MAIN_SIZE; i++) saveSlot(list, i, items[i]);
        for (int i = 0; i < ARMOR_SIZE; i++) saveSlot(list, 100 + i, armor[i]);
        saveSlot(list, 150, offhand[0]);
        return list;
    }

    private static void saveSlot(ListTag list, int slot, ItemStack stack) {
        if (stack.isEmpty()) return;
        CompoundTag tag = stack.save(null);
        // Slot is written as an int here, while the game writes it as a byte.
        tag.putInt("Slot", slot);
        list.add(tag);
    }

    /** Empties the inventory, then puts back what save wrote. */
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getInt("Slot");
            ItemStack stack = ItemStack.parseOptional(null, tag);
            if (stack.isEmpty()) continue;
            if (slot >= 0 && slot < MAIN_SIZE) items[slot] = stack;
            else if (slot >= 100 && slot < 100 + ARMOR_SIZE) armor[slot - 100] = stack;
            else if (slot == 150) offhand[0] = stack;
        }
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        Arrays.fill(armor, ItemStack.EMPTY);
        Arrays.fill(offhand, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return MAIN_SIZE + ARMOR_SIZE + 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < MAIN_SIZE) return items[slot];
        if (slot >= MAIN_SIZE && slot < MAIN_SIZE + ARMOR_SIZE) return armor[slot - MAIN_SIZE];
        if (slot == MAIN_SIZE + ARMOR_SIZE) return offhand[0];
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack value = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
        if (slot >= 0 && slot < MAIN_SIZE) items[slot] = value;
        else if (slot >= MAIN_SIZE && slot < MAIN_SIZE + ARMOR_SIZE) armor[slot - MAIN_SIZE] = value;
        else if (slot == MAIN_SIZE + ARMOR_SIZE) offhand[0] = value;
    }

    @Override
    public boolean stillValid(Player player) {
        return this.player.isAlive() && player.distanceToSqr(this.player) <= 64.0;
    }
}
