package com.prisato.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.block.CommandTableBlockEntity;
import com.prisato.entity.WorkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** The table's screen opens on a placed table, and its Spawn Worker button spawns a worker bound to it. */
class TableScreenTest {
    @Test
    void spawnWorkerButtonSpawnsAWorkerBoundToTheTable() {
        Host host = Host.boot();
        try {
            BlockPos table = new BlockPos(2, 65, 0);
            // Using the block at y 64 puts the table on top of it, at 2 65 0.
            host.run("use 2 64 0"); // the starter table goes on the ground
            assertInstanceOf(CommandTableBlockEntity.class, host.level().getBlockEntity(table));
            host.run("use 2 65 0");
            assertInstanceOf(CommandTableScreen.class, Minecraft.getInstance().screen);
            host.tick(20); // the table recruits its first worker on its own

            // The count is taken after the first recruit, so the +1 can only come from the button.
            long before = workersOf(host, table);
            assertTrue(ClientHost.handle("button Spawn Worker"));
            host.tick(5);
            assertEquals(before + 1, workersOf(host, table));
        } finally {
            host.stop();
        }
    }

    private static long workersOf(Host host, BlockPos table) {
        long n = 0;
        for (Entity e : host.level().getAllEntities()) {
            // Removed workers and workers bound to another table are not counted.
            if (e instanceof WorkerEntity w && !w.isRemoved() && table.equals(w.tablePos())) n++;
        }
        return n;
    }
}
