/*
 * Each test opens a Session in try-with-resources, which closes it even when a test fails. The
 * table is used at 2 65 0. The tests cover three cases: packing the table's items into a linked
 * chest, linking existing containers by dragging a box in RTS mode, and hoppers moving items in
 * and out of the table. chest reads the item handler of the chest at CHEST through the block
 * capability. count adds up the items of one kind across every slot of a handler.
 */
package com.prisato.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.client.RtsClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The table's inventory and the chests linked to it as the colony's storage. */
class TableStorageTest {
    /**
     * The /setblock commands in the tests place blocks at these same coordinates, so the two have
     * to be changed together.
     */
    private static final BlockPos CHEST = new BlockPos(4, 65, 2);
    private static final BlockPos BARREL = new BlockPos(4, 65, -2);

    @Test
    void packMovesTheTablesItemsIntoALinkedChest() {
        try (Session s = new Session()) {
            s.crew(1);
            CommandTableBlockEntity table = s.table();
            table.insert(new ItemStack(Items.COBBLESTONE, 20));
            // With no linked chest the Pack button refuses and says so.
            String said = s.run("use 2 65 0", "button Pack into storage", "key ESCAPE");
            assertTrue(said.contains("[actionbar] There are no linked storage chests to pack into."), said);

            s.run("/setblock 4 65 2 minecraft:chest");
            // registerStorage links the chest directly, without going through RTS mode.
            table.registerStorage(CHEST);
            said = s.run("/prisato pack");
            assertTrue(said.contains("Moved 20 item(s) into the colony's chests. 0 left in the table."), said);
            assertEquals(20, count(chest(s), new ItemStack(Items.COBBLESTONE)));
        }
    }

    @Test
    void anExistingChestIsLinkedFromRtsMode() {
        try (Session s = new Session()) {
            CommandTableBlockEntity table = s.placeTable();
            s.run("/setblock 4 65 2 minecraft:chest", "use 2 65 0", "button Enter RTS", "tick 2");
            s.run("/setblock 4 65 -2 minecraft:barrel");
            chest(s).insertItem(0, new ItemStack(Items.COBBLESTONE, 7), false);
            // Before the chest is linked, the cobblestone inside it does not count as the table's.
            assertEquals(0, table.count(Items.COBBLESTONE));
            assertTrue(RtsClient.isActive());
            s.run("key N");
            while (RtsClient.storageTool() != 1) s.run("key J"); // "Add existing"
            double[] a = RtsClient.project(Minecraft.getInstance(), Vec3.atCenterOf(CHEST));
            double[] b = RtsClient.project(Minecraft.getInstance(), Vec3.atCenterOf(BARREL));
            // The drag box runs from the smaller of the two projected corners minus 8 pixels to
            // the larger plus 8, so both containers fall inside it with some margin.
            String said = s.run("drag " + (Math.min(a[0], b[0]) - 8) + " " + (Math.min(a[1], b[1]) - 8) + " "
                    + (Math.max(a[0], b[0]) + 8) + " " + (Math.max(a[1], b[1]) + 8), "tick 2");
            assertTrue(said.contains("[actionbar] 2 chests added to the shared storage."), said);
            assertTrue(table.isStorage(CHEST) && table.isStorage(BARREL));
            assertTrue(RtsClient.isStorageChest(CHEST), "the RTS screen marks it: " + said);
            assertEquals(7, table.count(Items.COBBLESTONE), "the chest's stock counts as the colony's");
        }
    }

    @Test
    void aHopperInsertsIntoTheTableAndPullsFromIt() {
        try (Session s = new Session()) {
            CommandTableBlockEntity table = s.placeTable();
            // The blocks stack top to bottom: a chest at 67, a hopper at 66 feeding the table at
            // 65, a hopper at 64 pulling from the table, and a chest at 63.
            s.run("/setblock 2 67 0 minecraft:chest", "/setblock 2 66 0 minecraft:hopper",
                    "/setblock 2 64 0 minecraft:hopper", "/setblock 2 63 0 minecraft:chest");
            IItemHandler top = s.host.level().getCapability(Capabilities.ItemHandler.BLOCK, new BlockPos(2, 67, 0), null);
            top.insertItem(0, new ItemStack(Items.COBBLESTONE, 10), false);
            // Ten items at one per 8 ticks is 80 ticks for each hopper. Even if the two hoppers
            // worked one after the other, 160 ticks would be enough, so 200 leaves slack.
            s.run("tick 200"); // a hopper moves one item every 8 ticks
            IItemHandler bottom = s.host.level().getCapability(Capabilities.ItemHandler.BLOCK, new BlockPos(2, 63, 0), null);
            // If the count is wrong, the failure message shows the table's totals, which tells
            // whether the items got stuck in the table.
            assertEquals(10, count(bottom, new ItemStack(Items.COBBLESTONE)), "through the table: " + table.totals());
        }
    }

    private static IItemHandler chest(Session s) {
        return s.host.level().getCapability(Capabilities.ItemHandler.BLOCK, CHEST, null);
    }

    private static int count(IItemHandler handler, ItemStack kind) {
        int n = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            // isSameItem compares only the item and not the count, so partial stacks in every slot
            // are added up.
            if (ItemStack.isSameItem(handler.getStackInSlot(i), kind)) n += handler.getStackInSlot(i).getCount();
        }
        return n;
    }
}
