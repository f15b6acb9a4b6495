/*
 * Integration tests for the /chop and /mine zones. Each test boots a host world, places a command
 * table and types a zone command. It then ticks the world in bounded loops until a condition
 * holds, and checks storage counts, block states and the zone's plans. The helpers at the end scan
 * an inclusive box of cells with a block-state predicate. Every test stops its host in a finally
 * block or through a try-with-resources Session, so a failed assertion does not leave the world
 * running.
 */
package com.prisato.task;

import static com.prisato.Session.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;

import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The automatic forest and mine zones, started by the player's /chop and /mine. */
class AutoZoneJobsTest {
    @Test
    void chopFellsEveryTreeAroundThePlayerIntoStorage() {
        Host host = Host.boot();
        try {
            // A tree of our own besides the world's: four logs under a natural leaf.
            run(host, "/fill 5 65 -6 5 68 -6 oak_log");
            run(host, "/setblock 5 69 -6 oak_leaves[persistent=false]");
            CommandTableBlockEntity table = placeTable(host);
            // cells() treats both corners as inclusive, so this box is 33 by 24 by 33 cells, and y
            // 62 to 85 covers the added tree at y 65 to 69.
            BlockPos lo = new BlockPos(-16, 62, -16), hi = new BlockPos(16, 85, 16); // the zone /chop makes here
            // Logs are counted before /chop runs, so the storage count checked at the end must
            // match this exact number.
            int logs = logsIn(host, lo, hi);
            assertTrue(logs >= 4);

            String said = run(host, "/chop");
            assertTrue(said.contains("The workers cut every tree within 16 blocks of you"), said);
            // Ticks in steps of 20 up to 1200 ticks and stops early once no log is left; if the
            // limit comes first, the assertions below fail.
            for (int t = 0; t < 1200 && logsIn(host, lo, hi) > 0; t += 20) host.tick(20);

            assertEquals(0, logsIn(host, lo, hi));
            // Only oak logs are compared against a count taken with BlockTags.LOGS, so this holds
            // only when every log in the box is oak.
            assertEquals(logs, table.count(Blocks.OAK_LOG.asItem()));
        } finally {
            host.stop();
        }
    }

    @Test
    void mineDigsOreIntoStorageAndAReplanStandsOnTheFirstPlansFeet() {
        Host host = Host.boot();
        try {
            run(host, "/setblock 8 64 -4 coal_ore"); // beside the ramp's top, so ore comes early
            CommandTableBlockEntity table = placeTable(host);
            String said = run(host, "/mine");
            assertTrue(said.contains("A 17x17 mine under where you stand"), said);
            // The 25 ticks let the zone make its first plan before its skeleton and task id are
            // read.
            host.tick(25);

            AutoZone zone = table.zones().get(0);
            // The skeleton is copied into a new set, so the check after the replan compares
            // against the first plan's feet even if the skeleton grows.
            Set<BlockPos> feet = new HashSet<>(zone.skeleton());
            assertFalse(feet.isEmpty(), "the first plan's feet make the zone's skeleton");
            int first = zone.taskId();
            assertTrue(table.tasks().isActive(first));

            // The box keeps the zone's x and z but caps its top at y 63. Air is counted after the
            // first plan, so a rise of more than 20 cells comes from digging.
            BlockPos lo = zone.min(), hi = new BlockPos(zone.max().getX(), 63, zone.max().getZ());
            int airBefore = airIn(host, lo, hi);
            // Waits in steps of 50, up to 2000 ticks, for the first coal to reach storage.
            for (int t = 0; t < 2000 && table.count(Items.COAL) == 0; t += 50) host.tick(50);
            assertTrue(table.count(Items.COAL) > 0, "ore mined into storage: " + table.totals());
            assertTrue(airIn(host, lo, hi) > airBefore + 20, "the shaft is dug");
            assertTrue(table.count(Items.COBBLESTONE) > 0, "stone dug into storage: " + table.totals());

            // Switching the zone off and on cancels its job and plans again.
            run(host, "/prisato zones pause 1");
            run(host, "/prisato zones resume 1");
            host.tick(25);
            int second = zone.taskId();
            // A different task id shows that pause and resume replaced the job rather than keeping
            // it.
            assertNotEquals(first, second);
            // orElseThrow fails the test if no listed task carries the zone's new id.
            AreaTask replan = table.tasks().tasks().stream().filter(a -> a.id() == second).findFirst().orElseThrow();
            assertTrue(zone.skeleton().containsAll(feet));
            // touches() accepts a cell that is a foot or lies next to one, so any replan cell on
            // or beside the old tunnels passes.
            assertTrue(replan.anyMatching(c -> touches(c, feet)), "the replan's work starts from the earlier tunnels");
        } finally {
            host.stop();
        }
    }

    @Test
    void aTimberMineCraftsItsFencesFromStoredLogs() {
        Host host = Host.boot();
        try {
            run(host, "/setblock 8 64 -4 coal_ore");
            CommandTableBlockEntity table = placeTable(host);
            table.insert(new ItemStack(Blocks.OAK_LOG.asItem(), 32)); // timber: frames of planks and fences
            run(host, "/mine");
            host.tick(25);
            AutoZone zone = table.zones().get(0);
            // Waits up to 1200 ticks for the first oak fence to appear anywhere in the zone's box.
            for (int t = 0; t < 1200 && fencesIn(host, zone) == 0; t += 50) host.tick(50);
            assertTrue(fencesIn(host, zone) > 0, "fences crafted and placed: " + table.totals());
        } finally {
            host.stop();
        }
    }

    @Test
    void aReplanWithLittleOrNoWoodLeftKeepsTheTimberFramesStanding() {
        try (Session s = new Session()) {
            s.crew(3);
            CommandTableBlockEntity table = s.table();
            table.insert(new ItemStack(Blocks.OAK_LOG.asItem(), 32));
            s.run("/mine");
            s.host.tick(25);
            AutoZone zone = table.zones().get(0);
            // The first job ends with its frames whole.
            int first = zone.taskId();
            // Waits up to 3000 ticks for the first job to stop being active, so the frames are
            // read only once that job has ended.
            for (int t = 0; t < 3000 && table.tasks().isActive(first); t += 50) s.host.tick(50);
            // Planks and fences together are the frame cells, and the replans below must not touch
            // them.
            Set<BlockPos> frames = cells(s.host, zone.min(), zone.max(), st -> st.is(Blocks.OAK_FENCE) || st.is(Blocks.OAK_PLANKS));
            assertTrue(frames.size() >= 8, "two frames stand: " + frames);
            // Three logs pay for one more frame; without them the mine falls back to stone frames.
            for (int logs : new int[] {3, 0}) {
                // Every form of oak wood is drained before each round, so the only wood left is
                // the logs inserted next.
                for (Item wood : List.of(Blocks.OAK_LOG.asItem(), Items.OAK_PLANKS, Items.STICK, Blocks.OAK_FENCE.asItem())) {
                    table.take(wood, table.count(wood));
                }
                table.insert(new ItemStack(Blocks.OAK_LOG.asItem(), logs));
                s.run("/prisato zones pause 1", "/prisato zones resume 1");
                s.host.tick(25);
                int id = zone.taskId();
                AreaTask replan = table.tasks().tasks().stream().filter(a -> a.id() == id).findFirst().orElseThrow();
                // Each round fails if the replan changes any cell that held a frame after the
                // first job.
                assertFalse(replan.anyMatching(frames::contains), "the replan with " + logs + " logs keeps the frames");
            }
        }
    }

    private static int fencesIn(Host host, AutoZone zone) {
        // Counts oak fences in the zone's whole box, min to max inclusive.
        return count(host, zone.min(), zone.max(), s -> s.is(Blocks.OAK_FENCE));
    }

    @Test
    void aReplanKeepsTheStoneFramesAlreadyBuilt() {
        try (Session s = new Session()) {
            s.crew(3);
            CommandTableBlockEntity table = s.table();
            table.insert(new ItemStack(Items.COBBLESTONE, 200)); // stone frames, (200 - 32) / 7 of them
            s.run("/mine 24");
            // The drift at y 59 gets a frame at x 2; its beam spans the top row at y 61.
            List<BlockPos> beam = List.of(new BlockPos(2, 61, -4), new BlockPos(2, 61, -3), new BlockPos(2, 61, -2));
            Predicate<BlockPos> stone = p -> s.host.level().getBlockState(p).is(Blocks.COBBLESTONE);
            for (int t = 0; t < 2000 && !beam.stream().allMatch(stone); t += 20) s.host.tick(20);
            assertTrue(beam.stream().allMatch(stone), "the frame is built");

            // Switching the zone off and on plans again over the standing frame.
            s.run("/prisato zones pause 1", "/prisato zones resume 1");
            s.host.tick(25);
            int id = table.zones().get(0).taskId();
            AreaTask replan = table.tasks().tasks().stream().filter(a -> a.id() == id).findFirst().orElseThrow();
            assertFalse(replan.anyMatching(beam::contains), "the replan leaves the built frame standing");

            // The zone's next plan starts a tunnel beside the frame at x -2; that frame stays too.
            List<BlockPos> west = List.of(new BlockPos(-2, 61, -4), new BlockPos(-2, 61, -3), new BlockPos(-2, 61, -2));
            // Waits up to 4000 ticks for the zone to move on to another task id, meaning its next
            // plan has started.
            for (int t = 0; t < 4000 && table.zones().get(0).taskId() == id; t += 50) s.host.tick(50);
            int next = table.zones().get(0).taskId();
            // The frame at x -2 is checked only after that wait, since it is built during the
            // replanned job.
            assertTrue(west.stream().allMatch(stone), "the frame at x -2 stands");
            AreaTask later = table.tasks().tasks().stream().filter(a -> a.id() == next).findFirst().orElseThrow();
            assertFalse(later.anyMatching(west::contains), "the next plan leaves it standing");
        }
    }

    private static CommandTableBlockEntity placeTable(Host host) {
        Session.placeTable(host);
        host.tick(20); // the table recruits its first worker
        // The table is looked up only after the ticks, once its first worker is recruited.
        return Session.table(host);
    }

    private static boolean touches(BlockPos cell, Set<BlockPos> feet) {
        // Checks all six face neighbours first, then the cell itself: a cell one block above a
        // foot counts, and so does a cell two blocks above only if it is a foot.
        for (Direction d : Direction.values()) if (feet.contains(cell.relative(d))) return true;
        return feet.contains(cell);
    }

    private static int logsIn(Host host, BlockPos lo, BlockPos hi) {
        return count(host, lo, hi, s -> s.is(BlockTags.LOGS));
    }

    private static int airIn(Host host, BlockPos lo, BlockPos hi) {
        return count(host, lo, hi, BlockState::isAir);
    }

    private static int count(Host host, BlockPos lo, BlockPos hi, Predicate<BlockState> what) {
        return cells(host, lo, hi, what).size();
    }

    private static Set<BlockPos> cells(Host host, BlockPos lo, BlockPos hi, Predicate<BlockState> what) {
        // Bounds are inclusive on all three axes. If lo exceeds hi on any axis, the loops never
        // run and the set is empty.
        Set<BlockPos> found = new HashSet<>();
        for (int x = lo.getX(); x <= hi.getX(); x++)
            for (int y = lo.getY(); y <= hi.getY(); y++)
                for (int z = lo.getZ(); z <= hi.getZ(); z++)
                    if (what.test(host.level().getBlockState(new BlockPos(x, y, z)))) found.add(new BlockPos(x, y, z));
        return found;
    }
}
