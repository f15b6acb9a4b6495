// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** An open inventory screen's server-side state: its slots and data slots. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The menu's type (null for the player's own inventory menu). */
    public MenuType<?> getType() {
        return menuType;
    }

    /** True while the player is within 8 blocks of the menu's block and the block is still there. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0)
                .orElse(true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    /** Adds one data slot per value of the data, reading and writing through to it. */
    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            int index = i;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return data.get(index);
                }

                @Override
                public void set(int value) {
                    data.set(index, value);
                }
            });
        }
    }

    /** Host plumbing: the data slots in the order they were added (the launcher copies them to the client's menu). */
    public List<DataSlot> dataSlots() {
        return java.util.Collections.unmodifiableList(dataSlots);
    }

    /** Sends every slot to the client: the stand-in's client reads the same objects, so nothing to do. */
    public void broadcastFullState() {
    }

    /** A button of the screen was pressed; true when the menu acted on it. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Shift-click on a slot: moves its stack elsewhere and returns what was there, or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Moves the stack into the slots [start, end) (from the end when reverse): first it tops up
     * stacks of the same item, then what is left goes into the first empty slot that takes it.
     * The given stack shrinks by what moved; true when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int step = reverse ? -1 : 1;
        int first = reverse ? end - 1 : start;
        if (stack.getMaxStackSize() > 1) {
            for (int i = first; !stack.isEmpty() && i >= start && i < end; i += step) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (there.isEmpty() || !ItemStack.isSameItemSameComponents(stack, there)) continue;
                int room = slot.getMaxStackSize(there) - there.getCount();
                if (room <= 0) continue;
                int n = Math.min(room, stack.getCount());
                there.grow(n);
                stack.shrink(n);
                slot.setChanged();
                moved = true;
            }
        }
        if (!stack.isEmpty()) {
            for (int i = first; i >= start && i < end; i += step) {
                Slot slot = slots.get(i);
                if (slot.hasItem() || !slot.mayPlace(stack)) continue;
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                if (n <= 0) continue;
                slot.setByPlayer(stack.split(n));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
