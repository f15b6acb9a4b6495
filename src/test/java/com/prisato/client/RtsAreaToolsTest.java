package com.prisato.client;

import static com.prisato.Session.run;
import static com.prisato.Session.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.network.TreeCutPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Area tools of the RTS screen, clicked on the world as the player clicks them. */
class RtsAreaToolsTest {
    @Test
    void treeToolFellsTheClickedTreeButNotALogCabin() {
        // Each test boots its own host and stops it in the finally block, so a failed assertion
        // still shuts the game down.
        Host host = Host.boot();
        try {
            // The trunk is four logs, y 65 to 68, under one natural leaf. The cabin corner below
            // has logs but no leaves.
            run(host, "/fill 6 65 0 6 68 0 oak_log");
            run(host, "/setblock 6 69 0 oak_leaves[persistent=false]");
            run(host, "/fill 6 65 4 6 66 5 oak_log"); // a cabin corner: logs and no leaves
            CommandTableBlockEntity table = enterRts(host);
            run(host, "key Y");

            run(host, clickOn(6.5, 65.5, 4.5)); // the cabin: no tree is found, nothing is sent
            // This is checked before the tree click, so the single task counted next can only be
            // the tree's.
            assertTrue(table.tasks().tasks().isEmpty());
            run(host, clickOn(6.5, 66.5, 0.5));
            assertEquals(1, table.tasks().tasks().size());
            // 300 ticks is the time the workers get to fell the tree.
            host.tick(300);

            assertEquals(Blocks.AIR, host.level().getBlockState(new BlockPos(6, 65, 0)).getBlock());
            assertEquals(Blocks.AIR, host.level().getBlockState(new BlockPos(6, 68, 0)).getBlock());
            // Only the trunk's four logs reach storage. The cabin's four logs (1 x 2 x 2 at 6
            // 65..66 4..5) must not be among them.
            assertEquals(4, table.count(Blocks.OAK_LOG.asItem()));

            // The server scans again: a payload for the cabin, as clickTree sends it, is refused.
            String said = seen(() -> PacketDistributor.sendToServer(new TreeCutPayload(new BlockPos(6, 65, 4), List.of())));
            // The text checked here is the chat the server answers with while the payload is
            // handled.
            assertTrue(said.contains("That is not a tree."), said);
            // The refused payload leaves the cabin's bottom log standing.
            assertEquals(Blocks.OAK_LOG, host.level().getBlockState(new BlockPos(6, 65, 4)).getBlock());
        } finally {
            host.stop();
        }
    }

    @Test
    void digToolDigsTheBoxBetweenTwoClicksIntoStorage() {
        Host host = Host.boot();
        try {
            CommandTableBlockEntity table = enterRts(host);
            run(host, "key V");
            run(host, clickOn(6.5, 65.0, -1.5)); // top faces of the grass at 6 64 -2 ...
            run(host, clickOn(8.5, 65.0, 0.5)); // ... and 8 64 0
            host.tick(300);

            for (int x = 6; x <= 8; x++)
                for (int z = -2; z <= 0; z++)
                    assertEquals(Blocks.AIR, host.level().getBlockState(new BlockPos(x, 64, z)).getBlock(), x + " 64 " + z);
            assertEquals(Blocks.DIRT, host.level().getBlockState(new BlockPos(7, 63, -1)).getBlock());
            assertEquals(9, table.count(Items.DIRT));
        } finally {
            host.stop();
        }
    }

    /** Places the starter table by the player, lets it recruit, and enters RTS from its screen. */
    private static CommandTableBlockEntity enterRts(Host host) {
        Session.placeTable(host);
        run(host, "use 2 65 0");
        host.tick(20);
        run(host, "button Enter RTS");
        assertInstanceOf(RtsScreen.class, Minecraft.getInstance().screen);
        return Session.table(host);
    }

    /** A click on the screen where the RTS camera shows the world point. */
    private static String clickOn(double x, double y, double z) {
        double[] at = RtsClient.project(Minecraft.getInstance(), new Vec3(x, y, z));
        return "click " + at[0] + " " + at[1];
    }
}
