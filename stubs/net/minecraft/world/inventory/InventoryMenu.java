// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own inventory screen: 27 main slots, then the 9 hotbar slots; always open. */
public class InventoryMenu extends AbstractContainerMenu {
    private static final int MAIN_END = 27;
    private static final int HOTBAR_END = 36;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        // Only the 36 storage slots exist here. The host's menu also has crafting, armour and
        // offhand slots.
        super(null, 0);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, 9 + col + row * 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
    }

    /** Main inventory to hotbar and back. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < MAIN_END
                ? moveItemStackTo(stack, MAIN_END, HOTBAR_END, false)
                : moveItemStackTo(stack, 0, MAIN_END, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
