package com.prisato.client;

import static com.prisato.Session.client;
import static com.prisato.Session.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;


import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Logs shift-clicked into the table, then in the RTS the I key's crafting screen turns them
 * into planks (click: one craft, Shift+click: all), refuses what storage can't pay, and closes back to the RTS.
 */
class CraftingScreenTest {
    private static final Item LOG = Blocks.OAK_LOG.asItem();

    // rows of the recipe list (GUI 427x240: 12 rows of 14 from y=36), in the stand-in's recipe order
    private static final String PLANKS_ROW = "click 213 40";
    private static final String TORCH_ROW = "click 213 96";

    @Test
    void craftsPlanksFromStoredLogsAndRefusesWhatStorageLacks() {
        Host host = Host.boot();
        try {
            CommandTableBlockEntity table = assertInstanceOf(CommandTableBlockEntity.class, Session.placeTable(host));
            host.run("/give oak_log 3");
            host.run("use 2 65 0");
            client("hold LEFT_SHIFT", "click 80 212", "release LEFT_SHIFT"); // hotbar slot 0 -> table
            assertEquals(3, table.count(LOG));
            client("button Enter RTS");
            host.tick(2);
            client("key I");
            assertInstanceOf(CraftingScreen.class, Minecraft.getInstance().screen);

            // A plain click crafts once: one log gives four planks.
            client(PLANKS_ROW);
            host.tick(2);
            assertEquals(2, table.count(LOG));
            assertEquals(4, table.count(Items.OAK_PLANKS));

            // Shift crafts until the logs run out: the two left give 8 more, 12 in all.
            client("hold LEFT_SHIFT", PLANKS_ROW, "release LEFT_SHIFT");
            host.tick(2);
            assertEquals(0, table.count(LOG));
            assertEquals(12, table.count(Items.OAK_PLANKS));

            // Storage cannot pay for a torch, so nothing is taken and the planks stay at 12.
            client(TORCH_ROW);
            String shown = seen(() -> client("screen"));
            assertTrue(shown.contains("Not enough materials for "), shown);
            assertEquals(0, table.count(Items.TORCH));
            assertEquals(12, table.count(Items.OAK_PLANKS));

            // Escape returns to the RTS rather than closing everything.
            client("key ESCAPE");
            host.tick(2);
            assertInstanceOf(RtsScreen.class, Minecraft.getInstance().screen);
        } finally {
            host.stop();
        }
    }
}
