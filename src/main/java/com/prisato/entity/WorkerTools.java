package com.prisato.entity;

import com.prisato.util.ToolTier;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tools of a worker's tier. Workers carry no tools of their own: a tool is made up for
 * the job at hand and only shown in the hand, never taken from the table.
 */
public final class WorkerTools {

    private WorkerTools() {}

    /** The tier's tool that breaks {@code state} fastest; the pickaxe when none is faster. */
    public static ItemStack best(BlockState state, ToolTier tier) {
        // Any tier other than NETHERITE gets the diamond tools.
        Item[] others = tier == ToolTier.NETHERITE
                ? new Item[] {Items.NETHERITE_AXE, Items.NETHERITE_SHOVEL, Items.NETHERITE_HOE}
                : new Item[] {Items.DIAMOND_AXE, Items.DIAMOND_SHOVEL, Items.DIAMOND_HOE};
        // The pickaxe is the starting best, so it is also the answer for a block no tool speeds
        // up.
        ItemStack best = pickaxe(tier);
        // Only a strictly faster tool replaces the pickaxe, so a tie keeps it.
        for (Item item : others) {
            // A bare new stack each time, so only the tool itself decides, never enchantments.
            ItemStack tool = new ItemStack(item);
            if (tool.getDestroySpeed(state) > best.getDestroySpeed(state)) best = tool;
        }
        return best;
    }

    /** The pickaxe of the tier, the tool a worker shows by default. */
    static ItemStack pickaxe(ToolTier tier) {
        return new ItemStack(tier == ToolTier.NETHERITE ? Items.NETHERITE_PICKAXE : Items.DIAMOND_PICKAXE);
    }

    public static ItemStack sword(ToolTier tier) {
        return new ItemStack(tier == ToolTier.NETHERITE ? Items.NETHERITE_SWORD : Items.DIAMOND_SWORD);
    }

    public static ItemStack hoe(ToolTier tier) {
        return new ItemStack(tier == ToolTier.NETHERITE ? Items.NETHERITE_HOE : Items.DIAMOND_HOE);
    }

    /**
     * Put {@code stack} in the main hand, for show only. Called every tick by some orders and
     * right before a bow draw, so holding the same item already changes nothing: no equipment
     * sync, no reset of an item in use.
     */
    public static void show(WorkerEntity w, ItemStack stack) {
        // isSameItem compares the item only, so the same tool carrying other data is not swapped
        // in again.
        if (ItemStack.isSameItem(w.getItemBySlot(EquipmentSlot.MAINHAND), stack)) return;
        w.setItemSlot(EquipmentSlot.MAINHAND, stack);
        w.setDropChance(EquipmentSlot.MAINHAND, 0f); // ours, not loot
    }
}
