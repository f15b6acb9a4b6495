// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** Helpers over item handlers. */
public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /**
     * Inserts the stack into the handler, first topping up slots that already hold the same item, then
     * into empty slots. Returns the part that did not fit (EMPTY when all of it did).
     */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack == null || stack.isEmpty()) {
            return stack;
        }
        ItemStack rest = stack;
        if (stack.getMaxStackSize() > 1) {
            for (int i = 0; i < inventory.getSlots(); i++) {
                ItemStack inSlot = inventory.getStackInSlot(i);
                if (!inSlot.isEmpty() && ItemStack.isSameItem(inSlot, rest)) {
                    rest = inventory.insertItem(i, rest, simulate);
                    if (rest.isEmpty()) {
                        return ItemStack.EMPTY;
                    }
                }
            }
        }
        for (int i = 0; i < inventory.getSlots(); i++) {
            if (inventory.getStackInSlot(i).isEmpty()) {
                rest = inventory.insertItem(i, rest, simulate);
                if (rest.isEmpty()) {
                    return ItemStack.EMPTY;
                }
            }
        }
        return rest;
    }
}
