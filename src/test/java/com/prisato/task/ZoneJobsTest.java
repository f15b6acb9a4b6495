/*
 * Tests for zones typed in chat (farm, fishing and guard areas) and for the storage adding a chest
 * once it is full. Each test gets a fresh Session whose table is placed and given 40 ticks to
 * recruit its first worker, and the Session is closed after the test. Tests type commands, tick
 * the world, then check the chat text from s.all(), the table's storage, blocks in the world and
 * the workers' held items.
 */
package com.prisato.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.Config;
import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.entity.WorkerEntity;

import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The automatic zones typed in chat (/farm, /fish, /guard area) and the storage that grows itself. */
class ZoneJobsTest {

    /**
     * Both fields are replaced before each test, so no world state carries over between tests.
     */
    private Session s;
    private Host host;

    @BeforeEach
    void boot() {
        s = new Session();
        host = s.host;
        s.placeTable();
        host.tick(40); // the table recruits its first worker
    }

    @AfterEach
    void stop() {
        s.close();
    }

    private Block block(int x, int y, int z) {
        return host.level().getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    private List<WorkerEntity> workers() {
        // Finds workers in a box 96 blocks wide around the origin, from y 0 to 128.
        return host.level().getEntitiesOfClass(WorkerEntity.class, new AABB(-48, 0, -48, 48, 128, 48));
    }

    @Test
    void farmZoneHarvestsFirstThenPlantsTheRest() {
        s.table().insert(new ItemStack(Items.WHEAT_SEEDS, 16));
        host.run("/setblock -1 64 -1 farmland");
        host.run("/setblock -1 65 -1 wheat[age=7]");
        host.run("/farm 3"); // a 3x3 around the player's feet at 0 65 0
        assertTrue(s.all().contains("A 3x3 farm where you stand"), s.all());
        // Gives the farm 600 ticks to harvest, dig its water and plant.
        host.tick(600);

        assertEquals(1, s.table().count(Items.WHEAT)); // the ripe crop went to storage ...
        // The farm's centre cell becomes water, so the checks below skip it and expect the other
        // eight cells to be planted.
        assertEquals(Blocks.WATER, block(0, 64, 0));
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            if (x == 0 && z == 0) continue;
            assertEquals(Blocks.FARMLAND, block(x, 64, z), x + " " + z);
            assertEquals(Blocks.WHEAT, block(x, 65, z), x + " " + z);
        }
        // ... and was replanted from its own seeds, so the seven new plants cost seven
        assertEquals(0, host.level().getBlockState(new BlockPos(-1, 65, -1)).getValue(CropBlock.AGE));
        int seeds = s.table().count(Items.WHEAT_SEEDS); // 16 - 7, and what the crop dropped beyond its one seed (0-3)
        // Worked through: 16 seeds minus 7 planted leaves 9, and the crop's extra seeds add 0 to
        // 3, giving 9 to 12.
        assertTrue(seeds >= 9 && seeds <= 12, "seeds " + seeds);
        assertFalse(s.all().contains("Job done"), s.all()); // zone jobs finish quietly
    }

    @Test
    void fishZoneCatchesIntoStorageAndWarnsWithoutAShore() {
        host.run("/tp 8 65 12"); // beside the pond
        host.run("/fish 7");
        assertTrue(s.all().contains("A 7x7 fishing zone where you stand"), s.all());
        host.tick(1200);
        // At least one worker must be holding a fishing rod after 1200 ticks beside the pond.
        assertTrue(workers().stream().anyMatch(w -> w.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.FISHING_ROD)));
        assertFalse(s.table().totals().isEmpty(), "nothing caught");

        host.run("/tp 0 65 -8"); // dry land
        host.run("/fish 5");
        host.tick(40);
        // The second zone, made on dry land, has no shore, so its warning names zone 2.
        assertTrue(s.all().contains("[Colony] Fishing zone 2 has no shore to fish from"), s.all());

        // The setting is restored in finally so later tests still see fishing enabled. While it is
        // off, /fish adds no zone and the count stays at 2.
        Config.FISHING_ENABLED.set(false);
        try {
            host.run("/fish");
            assertEquals(2, s.table().zones().size());
        } finally {
            Config.FISHING_ENABLED.set(true);
        }
    }

    @Test
    void guardAreaPostsWhatTheColonyCanSpare() {
        host.run("use 2 65 0");
        // Pressing Spawn Worker in the screen that opens adds a second worker, one more than
        // boot() recruited.
        assertTrue(ClientHost.handle("button Spawn Worker")); // two workers: one may guard
        assertTrue(ClientHost.handle("key ESCAPE"));
        host.run("/tp -6 65 -6");
        host.run("/guard area");
        host.run("/tp -2 65 -2");
        host.run("/guard area");
        // Both guard posts are set before ticking, so they compete for the same workers.
        host.tick(200);
        String text = s.all();
        assertTrue(text.contains("Guard area 5x5 set: 2 guards (automatic)."), text);
        assertTrue(text.contains("[Colony] Guard zone 1 has 1 of 2 guards: not enough free workers."), text);
        List<WorkerEntity> guards = workers().stream()
                .filter(w -> w.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.DIAMOND_SWORD)).toList();
        assertEquals(1, guards.size());
        BlockPos at = guards.get(0).blockPosition();
        // The single guard must stand with both x and z between -7 and -1.
        assertTrue(at.getX() >= -7 && at.getX() <= -1 && at.getZ() >= -7 && at.getZ() <= -1, at.toString());
    }

    @Test
    void fullStorageCraftsAChestAndPlacesIt() {
        CommandTableBlockEntity table = s.table();
        // the table's 216 slots, full but for three
        for (int i = 0; i < CommandTableBlockEntity.SLOTS - 3; i++) table.insert(new ItemStack(Items.COBBLESTONE, 64));
        host.tick(200);
        assertTrue(s.all().contains("[Colony] The storage is full. Put a chest (or some wood to make one) in it"), s.all());
        // An empty returned stack means all eight planks fit into the three free slots.
        assertTrue(table.insert(new ItemStack(Items.OAK_PLANKS, 8)).isEmpty());
        host.tick(400);

        List<BlockPos> chests = table.storagePositions();
        assertEquals(1, chests.size());
        assertEquals(Blocks.CHEST, block(chests.get(0).getX(), chests.get(0).getY(), chests.get(0).getZ()));
        // A squared distance of at most 100 places the chest within 10 blocks of the table.
        assertTrue(chests.get(0).distSqr(Session.TABLE) <= 100);
        assertEquals(0, table.count(Items.OAK_PLANKS));
        // The three slots left free plus 27 from the new chest, with the planks used up to build
        // it.
        assertEquals(3 + 27, table.emptySlots());
    }
}
