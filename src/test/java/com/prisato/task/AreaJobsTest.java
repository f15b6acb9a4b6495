/*
 * Each test opens a Session, places the table, waits 40 ticks, and closes the Session when it
 * ends. Jobs are started in two ways: through the RTS screen's tool keys and clicks, whose screen
 * positions depend on the camera and window described above, or by sending the AreaTaskPayload the
 * screen would send. The table queues each job and hands it to its worker. Each test then checks
 * the blocks in the world, the items left in the table's storage, or the report messages collected
 * by s.all().
 */
package com.prisato.task;

import static com.prisato.Session.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.Config;
import com.prisato.Session;
import com.prisato.client.RtsClient;
import com.prisato.network.AreaTaskPayload;

import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The RTS area jobs and the table's hand-out and report of them, started as the
 * player starts them: the RTS screen's tool keys and two clicks on the ground (an 854x480 window
 * at GUI scale 2, the camera looking east from the table at 2 65 0: up the screen is +x, right is
 * +z), or the payload the screen sends.
 */
class AreaJobsTest {
    // clicks on the ground: 4 64 4, 4 64 5, 4 64 6, 6 64 6
    private static final String AT_4_4 = "click 240 150", AT_4_5 = "click 248 150", AT_4_6 = "click 260 150",
            AT_6_6 = "click 260 140";
    /**
     * Both are screen positions, so a change to the dock or the panel layout will make these
     * clicks miss.
     */
    private static final String WORKERS = "click 81 199", WORK = "click 90 158"; // dock tile, panel button

    /**
     * s is created again before each test and closed in stop, so no storage or tasks carry over
     * from one test to the next.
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

    private void enterRts() {
        host.run("use 2 65 0");
        client("button Enter RTS");
        // The two ticks give the client time to switch into RTS mode before the tests send key
        // presses and clicks.
        host.tick(2);
    }

    private Block block(int x, int y, int z) {
        return host.level().getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    private void build(BlockPos a, BlockPos b) {
        // Sends the same payload as the RTS screen for a build between a and b, naming cobblestone
        // by its registry id.
        PacketDistributor.sendToServer(new AreaTaskPayload(1, 0, 0, a, b,
                BuiltInRegistries.ITEM.getKey(Items.COBBLESTONE), -1, -1, List.of()));
    }

    @Test
    void buildPaysFromStorageAndRefusesWhenShort() {
        s.table().insert(new ItemStack(Items.COBBLESTONE, 3));
        enterRts();
        // z from 4 to 8 is five cells, but storage holds only three stones, so the job needs 2
        // more and is refused.
        build(new BlockPos(4, 65, 4), new BlockPos(4, 65, 8)); // five cells, three stones
        assertTrue(s.all().contains("[actionbar] Not enough materials: 2 more Cobblestone needed."), s.all());
        // A refused job leaves nothing in the task queue.
        assertTrue(s.table().tasks().tasks().isEmpty());

        build(new BlockPos(4, 65, 4), new BlockPos(4, 65, 6));
        host.tick(300);
        for (int z = 4; z <= 6; z++) assertEquals(Blocks.COBBLESTONE, block(4, 65, z), "z=" + z);
        // The three stones were all spent on the three cells from z 4 to 6.
        assertEquals(0, s.table().count(Items.COBBLESTONE));
        assertTrue(s.all().contains("[actionbar] Job done: build"), s.all());
    }

    @Test
    void sowTillsWatersTheMiddleAndPlantsFromStorage() {
        s.table().insert(new ItemStack(Items.WHEAT_SEEDS, 16));
        enterRts();
        // The two clicks are opposite corners of the field.
        client("key H", AT_4_4, AT_6_6); // a 3x3 field, 4..6 x 4..6
        host.tick(400);
        assertEquals(Blocks.WATER, block(5, 64, 5)); // one water column per 9x9 tile, in its middle
        for (int x = 4; x <= 6; x++) for (int z = 4; z <= 6; z++) {
            if (x == 5 && z == 5) continue;
            assertEquals(Blocks.FARMLAND, block(x, 64, z), x + " " + z);
            assertEquals(Blocks.WHEAT, block(x, 65, z), x + " " + z);
        }
        // The 3x3 field has 9 cells. The water takes the middle one, which leaves 8 planted, and
        // 16 seeds minus 8 leaves 8.
        assertEquals(8, s.table().count(Items.WHEAT_SEEDS));
    }

    @Test
    void neitherSowingNorBuildingSeedsTillsTheSoilOfASafeZone() {
        s.table().insert(new ItemStack(Items.WHEAT_SEEDS, 16));
        enterRts();
        // The first click with Q opens the zone and the second closes it. PAGE_DOWN between the
        // two clicks makes the zone reach down to the soil at y 64.
        client("key Q", AT_4_4, "key PAGE_DOWN", AT_4_4); // a safe zone over 4 64..65 4
        client("key H", AT_4_4, AT_4_6);
        host.tick(400);
        assertEquals(Blocks.GRASS_BLOCK, block(4, 64, 4));
        // The cell inside the zone stays grass, while 4 64 6, outside it, is tilled.
        assertEquals(Blocks.FARMLAND, block(4, 64, 6));

        client("key Q", AT_6_6, "key PAGE_DOWN", AT_6_6); // a safe zone over 6 64..65 6
        // This is the build payload with wheat seeds as the block. Inside the zone it must not
        // till the soil under 6 65 6.
        PacketDistributor.sendToServer(new AreaTaskPayload(1, 0, 0, new BlockPos(6, 65, 6), new BlockPos(6, 65, 6),
                BuiltInRegistries.ITEM.getKey(Items.WHEAT_SEEDS), -1, -1, List.of()));
        host.tick(100);
        assertEquals(Blocks.GRASS_BLOCK, block(6, 64, 6));
    }

    @Test
    void poursWaterAndRefusesLavaWhenTheServerForbidsIt() {
        enterRts();
        client("key L");
        while (RtsClient.fluidKind() != 0) client("key J"); // the kind stays between sessions
        client(AT_4_4, AT_6_6);
        host.tick(200);
        for (int x = 4; x <= 6; x++) for (int z = 4; z <= 6; z++) assertEquals(Blocks.WATER, block(x, 65, z));

        // The setting is shared by every test in the JVM, so the finally block restores it.
        Config.ALLOW_LAVA.set(false);
        try {
            client("key J", "click 240 120", "click 260 120"); // lava over 9 65 4..6
            host.tick(100);
            assertTrue(s.table().tasks().tasks().isEmpty());
            // Cells one past each end, z 3 and 7, are checked too, so lava is caught even if it
            // was placed and flowed.
            for (int z = 3; z <= 7; z++) assertEquals(Blocks.AIR, block(9, 65, z));
        } finally {
            Config.ALLOW_LAVA.set(true);
        }
    }

    @Test
    void harvestsRipeCropsOnlyAndReplantsThem() {
        for (int z = 4; z <= 6; z++) {
            host.run("/setblock 4 64 " + z + " farmland");
            host.run("/setblock 4 65 " + z + " wheat[age=7]");
        }
        host.run("/setblock 5 64 5 farmland");
        host.run("/setblock 5 65 5 wheat[age=3]");
        enterRts();
        client("key K");
        // Replanting is switched on only if it is off, so the test works whatever state it starts
        // from.
        if (!RtsClient.replant()) client("key J");
        client(AT_4_4, AT_6_6);
        host.tick(300);
        // An age of 0 is a freshly replanted crop.
        for (int z = 4; z <= 6; z++) assertEquals(0, age(4, 65, z), "replanted at z=" + z);
        assertEquals(3, age(5, 65, 5)); // not ripe: left standing
        // Only the three ripe crops were harvested, each giving one wheat to storage.
        assertEquals(3, s.table().count(Items.WHEAT));
    }

    private int age(int x, int y, int z) {
        // This local s hides the Session field s inside this method.
        BlockState s = host.level().getBlockState(new BlockPos(x, y, z));
        assertTrue(s.getBlock() instanceof CropBlock, s.toString());
        return s.getValue(CropBlock.AGE);
    }

    @Test
    void placedChestsJoinTheSharedStorage() {
        s.table().insert(new ItemStack(Items.CHEST, 2));
        int free = s.table().emptySlots();
        enterRts();
        client("key N", AT_4_4, AT_4_5);
        host.tick(300);
        assertEquals(Blocks.CHEST, block(4, 65, 4));
        assertEquals(Blocks.CHEST, block(4, 65, 5));
        assertEquals(List.of(new BlockPos(4, 65, 4), new BlockPos(4, 65, 5)), s.table().storagePositions());
        // Spending the chest stack frees 1 slot and each linked chest adds 27, so 2 chests add 54,
        // for 55 more free slots.
        assertEquals(free + 1 + 2 * 27, s.table().emptySlots()); // the chests' stack is spent, their slots added
    }

    @Test
    void aPausedTableHandsOutNoWorkUntilResumed() {
        s.table().insert(new ItemStack(Items.CHEST, 1));
        enterRts();
        client(WORKERS, WORK, WORKERS); // the Workers panel's "Work: Running" pauses the colony
        assertTrue(s.table().workPaused());
        // Clicking the same point twice marks a one-cell area.
        client("key N", AT_4_6, AT_4_6);
        host.tick(200);
        assertEquals(Blocks.AIR, block(4, 65, 6));
        // While paused, the job stays queued and no worker is sent to do it.
        assertEquals(1, s.table().tasks().tasks().size());

        client(WORKERS, WORK, WORKERS);
        host.tick(200);
        assertEquals(Blocks.CHEST, block(4, 65, 6));
        assertTrue(s.table().tasks().tasks().isEmpty());
    }

    @Test
    void reportsCellsASafeZoneKeptFromTheDrain() {
        // Water fills 4 65 4 to 6, the cells the drain job will target.
        host.run("/fill 4 65 4 4 65 6 water");
        enterRts();
        client("key Q", AT_4_6, AT_4_6); // a safe zone over 4 65 6
        assertTrue(s.all().contains("Safe zone"), s.all());
        client("key L");
        while (RtsClient.fluidKind() != 2) client("key J");
        client(AT_4_4, AT_4_6); // draining stops the ray at the water: 4 65 4..6
        host.tick(400);
        // The cell inside the safe zone keeps its water.
        assertFalse(host.level().getBlockState(new BlockPos(4, 65, 6)).getFluidState().isEmpty());
        assertEquals(Blocks.AIR, block(4, 65, 4));
        String text = s.all();
        assertTrue(text.contains("Part of that area is inside a safe zone."), text);
        assertTrue(text.contains("1 block(s) could not be built:"), text);
        // The report gives the count and the position of each refused cell.
        assertTrue(text.contains("1 x a protection or safe zone refused it: 4 65 6"), text);
        assertTrue(text.contains("[actionbar] Job done: fluid"), text);
    }
}
