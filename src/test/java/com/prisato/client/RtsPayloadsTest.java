/*
 * Starts RTS jobs from the screen as the player does and checks both ends of the round trip: the
 * server side (the table's tasks, zones and settings, RtsServer's session) and what comes back
 * into RtsClient and onto the screen. Each test boots a host and places the starter table, then
 * enterRts opens the table, waits 20 ticks and presses Enter RTS. Dock and panel positions are
 * fixed GUI pixels of the 854x480 window at scale 2.
 */
package com.prisato.client;

import static com.prisato.Session.client;
import static com.prisato.Session.screenText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.Session;
import com.prisato.block.CommandTableBlockEntity;
import com.prisato.network.MaterialsPayload;
import com.prisato.network.TaskInfo;
import com.prisato.network.ZoneInfo;
import com.prisato.server.RtsServer;
import com.prisato.task.AreaTask;
import com.prisato.task.AutoZone;
import com.prisato.util.ToolTier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The RTS screen's jobs, each started as the player starts it (the table screen's button, the
 * RTS screen's clicks and keys at an 854x480 window, GUI scale 2): their payloads reach the other
 * side and what comes back shows on the screen.
 */
class RtsPayloadsTest {
    // bottom dock tiles (11 tiles 26 px apart, centred, 52 px above the bottom)
    private static final String WORKERS = "click 81 199", INVENTORY = "click 107 199", JOBS = "click 133 199",
            MATERIALS = "click 315 199", AUTO_TOOL = "click 408 149";

    private Host host;

    @BeforeEach
    void boot() {
        host = Host.boot();
        Session.placeTable(host);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Reads the block entity again through Session on each call, so checks see the table's current
     * state.
     */
    private CommandTableBlockEntity table() {
        return Session.table(host);
    }

    private void enterRts() {
        host.run("use 2 65 0");
        host.tick(20);
        client("button Enter RTS");
        assertInstanceOf(RtsScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void entersWithASyncLeavesOnEscapeAndIsEndedByTheServer() {
        enterRts();
        assertTrue(RtsServer.hasSession(host.player()));
        assertEquals(10, RtsClient.maxWorkers()); // the first sync came with the session
        client(JOBS, "key V", "click 213 120", "click 240 140"); // a dig job, two corners
        AreaTask job = table().tasks().tasks().get(0);
        TaskInfo info = RtsClient.tasks().get(0);
        // The synced entry must equal one built from the server job's id, bounds, done and total,
        // with 0 and 0 for the second and third fields and empty text.
        assertEquals(new TaskInfo(job.id(), 0, 0, job.min(), job.max(), job.done(), job.total(), ""), info);
        assertTrue(screenText().contains("Dig 4x1x5\n0/20"), screenText());

        // Closing the RTS ends it on both sides: no screen, RtsClient inactive and no server
        // session.
        client("key ESCAPE", "key ESCAPE"); // the tool, then the RTS
        assertNull(Minecraft.getInstance().screen);
        assertFalse(RtsClient.isActive());
        assertFalse(RtsServer.hasSession(host.player()));

        enterRts();
        // From the table at 2, 65, 0 the offset is 48 on x and 48 on z, about 67.9 blocks, so the
        // server ends the session within the 10 ticks.
        host.run("/tp -46 65 -46"); // past the 64-block session distance
        host.tick(10);
        assertFalse(RtsServer.hasSession(host.player()));
        assertFalse(RtsClient.isActive());
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void jobsAreCancelledByTheirCrossAndTheNewestByZ() {
        enterRts();
        // Two dig jobs: one from 213,120 to 240,140, then one from 200,90 to 210,100.
        client(JOBS, "key V", "click 213 120", "click 240 140", "click 200 90", "click 210 100");
        List<TaskInfo> two = RtsClient.tasks();
        assertEquals(2, two.size());

        client("key Z"); // the newest job
        assertEquals(List.of(two.get(0).id()), RtsClient.tasks().stream().map(TaskInfo::id).toList());
        client("click 203 60"); // the first row's "x"
        assertTrue(RtsClient.tasks().isEmpty());
        // On the server both jobs stay in the table's list, each marked cancelled, while the
        // client list is empty.
        assertTrue(table().tasks().tasks().stream().allMatch(AreaTask::isCancelled));
    }

    @Test
    void workersPanelButtonsChangeTheTable() {
        enterRts();
        // The first click lowers the worker cap from the 10 seen at entry to 9; the other three
        // toggle respawn, set the tool tier and pause work.
        client(WORKERS, "click 75 68", "click 90 86", "click 90 122", "click 90 158"); // -1, Respawn, Tools, Work
        CommandTableBlockEntity table = table();
        assertEquals(9, table.maxWorkers());
        assertFalse(table.respawnEnabled());
        assertEquals(ToolTier.NETHERITE, table.getToolTier());
        assertTrue(table.workPaused());
        String text = screenText();
        for (String shown : List.of("1 of 9 workers", "Respawn: Off", "Tools: Netherite", "Work: PAUSED"))
            assertTrue(text.contains(shown), text);
    }

    @Test
    void autoToolMakesZonesThatThePanelSwitchesAndDeletes() {
        table().insert(new ItemStack(Items.WHEAT_SEEDS, 8));
        enterRts();
        // Farm (the first kind) with the seeds in stock, the zones list, two corners
        client(AUTO_TOOL, "click 290 116", "click 213 120", "click 240 140");
        // Mine in strip style: kind 2 + 10 * 1
        client("click 290 68", "click 290 116", "click 213 120", "click 200 160");
        // The table lists zones in creation order: the farm first, then the mine.
        List<AutoZone> made = table().zones();
        assertEquals(2, made.size());
        assertEquals(Items.WHEAT_SEEDS, made.get(0).crop());
        assertEquals(AutoZone.Kind.MINE, made.get(1).kind());
        assertEquals(1, made.get(1).style());
        ZoneInfo farm = RtsClient.zones().get(0);
        // The first synced zone matches the farm's id, kind 0, bounds and enabled state.
        assertEquals(List.of(made.get(0).id(), 0, made.get(0).min(), made.get(0).max(), true),
                List.of(farm.id(), farm.kind(), farm.min(), farm.max(), farm.enabled()));

        // The toggle changes the zone on the table and the synced copy shows it off, as does the
        // row's text.
        client("click 136 60"); // the first row's On/Off
        assertFalse(RtsClient.zones().get(0).enabled());
        assertTrue(screenText().contains("Farm zone " + farm.id() + "\noff\nOff"), screenText());
        client("click 179 60"); // its Delete
        // Delete removes the farm on both sides, leaving only the mine.
        assertEquals(List.of(AutoZone.Kind.MINE.ordinal()), RtsClient.zones().stream().map(ZoneInfo::kind).toList());
        assertEquals(1, table().zones().size());
    }

    @Test
    void materialsPanelShowsTheServersAnswer() {
        table().insert(new ItemStack(Items.DIRT, 20));
        enterRts();
        // The build area is 3x1x4, so it needs 3 * 1 * 4 = 12 dirt against the 20 stored.
        client("key B", "click 200 70", "click 212 76", MATERIALS); // build 3x1x4 with the dirt
        String text = screenText();
        // One line for dirt with 12 needed and 20 in stock; nothing is missing.
        assertEquals(List.of(new MaterialsPayload.Line(Items.DIRT, 12, 20)), RtsClient.materialNeeds());
        assertTrue(RtsClient.materialMissing().isEmpty());
        assertTrue(text.contains("Everything is in the storage"), text);
        assertTrue(text.contains("20 / 12"), text);
    }

    @Test
    void inventoryOpensFromRtsAndClosingReturnsToIt() {
        enterRts();
        client(INVENTORY);
        // The inventory tile opens the table's container screen with its server menu.
        assertInstanceOf(CommandTableScreen.class, Minecraft.getInstance().screen);
        assertTrue(host.player().containerMenu instanceof com.prisato.menu.CommandTableMenu);
        // Escape from the container goes back to the RTS, and the session on both sides stays
        // alive.
        client("key ESCAPE");
        host.tick(1);
        assertInstanceOf(RtsScreen.class, Minecraft.getInstance().screen);
        assertTrue(RtsClient.isActive());
        assertTrue(RtsServer.hasSession(host.player()));
    }
}
