// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.items.wrapper;

import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Host plumbing: a vanilla {@link Container} (chest, barrel) seen as an item handler. Slots are the
 * container's slots; a slot holds at most min(the container's max stack size, the item's); every
 * change marks the container changed.
 */
public class InvWrapper implements IItemHandlerModifiable {
    private final Container container;

    public InvWrapper(Container container) {
        this.container = Objects.requireNonNull(container, "container");
    }

    @Override
    public int getSlots() {
        return container.getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return container.getItem(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (slot < 0 || slot >= getSlots() || !isItemValid(slot, stack)) {
            return stack;
        }
        ItemStack existing = container.getItem(slot);
        int room = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(existing, stack)) {
                return stack;
            }
            room -= existing.getCount();
        }
        if (room <= 0) {
            return stack;
        }
        int moved = Math.min(room, stack.getCount());
        if (!simulate) {
            ItemStack merged = existing.isEmpty() ? stack.copyWithCount(moved)
                    : existing.copyWithCount(existing.getCount() + moved);
            container.setItem(slot, merged);
            container.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || slot < 0 || slot >= getSlots()) {
            return ItemStack.EMPTY;
        }
        ItemStack existing = container.getItem(slot);
        if (existing.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, existing.getCount());
        if (!simulate) {
            int left = existing.getCount() - taken;
            container.setItem(slot, left == 0 ? ItemStack.EMPTY : existing.copyWithCount(left));
            container.setChanged();
        }
        return existing.copyWithCount(taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        return container.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // This stub always returns true, so insertItem lets any item into any slot; the NeoForge
        // InvWrapper asks the container's canPlaceItem instead, so a slot the container refuses an
        // item for takes none of it there.
        return true;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        container.setItem(slot, stack == null ? ItemStack.EMPTY : stack);
        container.setChanged();
    }
}
