package com.prisato.craft;

import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;

/**
 * What a worker can be asked to place. {@code BlockItem} covers ordinary blocks,
 * seeds based on crop/stem blocks are recognised separately, and dedicated use
 * behaviours cover boats, minecarts, paintings/item frames, armor stands, end
 * crystals and spawn eggs. Operator-only items are listed separately.
 */
public final class PlaceableItems {

    private PlaceableItems() {}

    /**
     * Only block-placing items whose block is a crop or stem count; other plantables are not seeds
     * here.
     */
    public static boolean isSeed(Item item) {
        return item instanceof BlockItem bi
                && (bi.getBlock() instanceof CropBlock || bi.getBlock() instanceof StemBlock);
    }

    /**
     * Air is excluded first because it is never a real item to place.
     */
    public static boolean isPlaceable(Item item) {
        if (item == Items.AIR) {
            return false;
        }
        // Each class listed here is paired with a branch or a use fallback in
        // WorkerActions.placeItemAt.
        return item instanceof BlockItem
                || item instanceof BoatItem
                || item instanceof MinecartItem
                || item instanceof HangingEntityItem
                || item instanceof ArmorStandItem
                || item instanceof EndCrystalItem
                || item instanceof SpawnEggItem;
    }

    /** Vanilla creative/operator-only items. */
    public static boolean operatorOnly(Item item) {
        // Matched by identity against the registered item singletons, so subclasses or other items
        // with similar behaviour do not match.
        return item == Items.COMMAND_BLOCK || item == Items.CHAIN_COMMAND_BLOCK
                || item == Items.REPEATING_COMMAND_BLOCK || item == Items.STRUCTURE_BLOCK
                || item == Items.STRUCTURE_VOID || item == Items.JIGSAW
                || item == Items.BARRIER || item == Items.LIGHT
                || item == Items.BEDROCK || item == Items.SPAWNER
                || item == Items.REINFORCED_DEEPSLATE || item == Items.END_PORTAL_FRAME
                || item == Items.DEBUG_STICK;
    }
}
