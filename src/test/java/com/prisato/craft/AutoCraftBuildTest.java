/*
 * Drives a booted host end to end: two oak logs go into a placed command table, RTS mode is
 * entered, and an area build order for oak planks is sent to the server. After the ticks run, the
 * whole target row must be planks and the table's stock must show both logs used up, with the
 * surplus planks kept.
 */
package com.prisato.craft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.network.AreaTaskPayload;

import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** A build job of oak planks with only logs in storage gets its planks crafted as the workers pay for it. */
class AutoCraftBuildTest {
    /**
     * The only building material stocked, so every plank placed in the row has to be crafted from
     * these logs.
     */
    private static final Item LOG = Blocks.OAK_LOG.asItem();

    @Test
    void buildJobCraftsPlanksFromStoredLogs() {
        Host host = Host.boot();
        // The host is stopped in finally, so a failing assertion still shuts it down.
        try {
            CommandTableBlockEntity table = assertInstanceOf(CommandTableBlockEntity.class, Session.placeTable(host));
            // An empty result from insert is taken to mean both logs were stored.
            assertTrue(table.insert(new ItemStack(LOG, 2)).isEmpty());
            host.tick(40); // the table recruits its first worker
            // Opening the table at its position and pressing Enter RTS puts the client in the mode
            // that sends area orders; two ticks let the switch take effect.
            host.run("use 2 65 0");
            assertTrue(ClientHost.handle("button Enter RTS"));
            host.tick(2);

            BlockPos a = new BlockPos(4, 65, 4);
            BlockPos b = new BlockPos(8, 65, 4);
            // The row must start as air, so planks found there afterwards can only come from the
            // job.
            for (int x = 4; x <= 8; x++) assertTrue(host.level().getBlockState(new BlockPos(x, 65, 4)).isAir());
            // The order spans the five blocks from a to b along x and names oak planks by their
            // registry key.
            PacketDistributor.sendToServer(new AreaTaskPayload(1, 0, 0, a, b,
                    BuiltInRegistries.ITEM.getKey(Items.OAK_PLANKS), -1, -1, List.of()));
            // 600 ticks give the worker time to craft the planks and place all five.
            host.tick(600);

            for (int x = 4; x <= 8; x++) {
                assertEquals(Blocks.OAK_PLANKS, host.level().getBlockState(new BlockPos(x, 65, 4)).getBlock(), "x=" + x);
            }
            // two logs made eight planks: five placed, three left
            assertEquals(0, table.count(LOG));
            assertEquals(3, table.count(Items.OAK_PLANKS));
        } finally {
            host.stop();
        }
    }
}
