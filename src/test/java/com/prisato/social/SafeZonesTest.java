/*
 * Tests the RTS safe-zone tool end to end through a freshly booted host per test, driving the
 * client with simulated keys and clicks. Server ticks then let the action take effect. Checks
 * cover the action-bar text captured by seen, the server's SafeZones store for the level's
 * dimension, and the client's list of zone corners. markZone is shared by three tests and leaves
 * one zone from LOW to HIGH.
 */
package com.prisato.social;

import static com.prisato.Session.seen;
import static com.prisato.Session.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.prisato.SafeZones;
import com.prisato.Session;
import com.prisato.client.RtsClient;

import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The RTS safe-zone tool (Q). From the camera's start over the table at 2 65 0, a click at
 * 213,120 then 230,130 spans x -2..0, z 7..9; two PgDn between the clicks take the box from the
 * air cells at y 65 down into the ground to y 63.
 */
class SafeZonesTest {
    /**
     * LOW and HIGH are the corners markZone yields, lowest first. The box is 3 by 3 by 3, the 27
     * blocks in the marked message.
     */
    private static final BlockPos LOW = new BlockPos(-2, 63, 7);
    private static final BlockPos HIGH = new BlockPos(0, 65, 9);
    private Host host;

    @BeforeEach
    void enterRts() {
        host = Host.boot();
        Session.tableAndRts(host);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private static void markZone() {
        ClientHost.handle("key Q");
        // The tool keeps its Mark/Clear switch from an earlier session: set it to Mark.
        if (RtsClient.safeClearing()) ClientHost.handle("click 290 42");
        ClientHost.handle("click 213 120");
        ClientHost.handle("key PAGE_DOWN");
        ClientHost.handle("key PAGE_DOWN");
        ClientHost.handle("click 230 130");
    }

    @Test
    void dragMarksAZoneThatTheClientThenOutlines() {
        String text = seen(() -> {
            markZone();
            // The ticks run before the client's zone list is read below.
            host.tick(10);
            ClientHost.handle("screen");
        });
        shows(text, "[actionbar] Safe zone 1 marked (27 blocks). No worker will break anything inside it.");
        assertEquals(List.of(LOW, HIGH), RtsClient.safeZones());
        shows(text, "text: 1 zone here");
    }

    @Test
    void clearModeRemovesTheZoneUnderTheClick() {
        markZone();
        host.tick(10);
        String text = seen(() -> {
            ClientHost.handle("click 290 42"); // the options panel: Mode: Mark -> Mode: Clear
            // Four clicks on a cell inside the zone give the two consecutive lines asserted below:
            // first the zone is cleared, then a later click finds no zone there.
            ClientHost.handle("click 220 125");
            ClientHost.handle("click 220 125");
            ClientHost.handle("click 220 125");
            ClientHost.handle("click 220 125");
            host.tick(10);
        });
        assertTrue(text.contains("[actionbar] Safe zone 1 cleared: workers may dig there again.\n"
                + "[actionbar] There is no safe zone there."), text);
        assertTrue(SafeZones.get(host.server()).in(host.level().dimension()).isEmpty());
        assertEquals(List.of(), RtsClient.safeZones());
    }

    @Test
    void aZoneSomeoneElseMarkedIsNotClearedByAPlayerWhoIsNoOperator() {
        // The zone goes straight into the server store under a random owner UUID, so the session's
        // player did not mark it. Permission level 0 then takes away operator rights.
        SafeZones.get(host.server()).add(host.level().dimension(), LOW, HIGH, "", UUID.randomUUID());
        host.player().setPermissionLevel(0);
        ClientHost.handle("key Q");
        // This is the reverse of markZone: it switches to Clear only when the tool is still in
        // Mark.
        if (!RtsClient.safeClearing()) ClientHost.handle("click 290 42");
        String text = seen(() -> {
            ClientHost.handle("click 220 125");
            ClientHost.handle("click 220 125");
            host.tick(10);
        });
        shows(text, "[actionbar] That safe zone was marked by someone else.");
        // The refused clear leaves the zone stored.
        assertEquals(1, SafeZones.get(host.server()).in(host.level().dimension()).size());
    }

    @Test
    void aDigJobLeavesTheBlocksInsideTheZone() {
        markZone();
        String text = seen(() -> {
            ClientHost.handle("key V"); // dig: x -5..4, z 4..13 of the ground at y 64
            ClientHost.handle("click 190 100");
            ClientHost.handle("click 250 150");
            host.tick(600);
        });
        shows(text, "[actionbar] Part of that area is inside a safe zone. Those blocks will be left as they are.",
                "[actionbar] Job done: dig");
        int dug = 0;
        for (int x = -5; x <= 4; x++) {
            for (int z = 4; z <= 13; z++) {
                BlockPos at = new BlockPos(x, 64, z);
                boolean safe = x >= -2 && x <= 0 && z >= 7 && z <= 9;
                // The zone spans y 63..65, so these grass cells at y 64 lie inside it and must
                // stay.
                if (safe) assertTrue(host.level().getBlockState(at).is(Blocks.GRASS_BLOCK), at.toString());
                else if (host.level().getBlockState(at).isAir()) dug++;
            }
        }
        // The dig covers 10 by 10 = 100 cells at y 64. The 3 by 3 = 9 inside the zone are kept, so
        // 100 - 9 = 91 must be air.
        assertEquals(91, dug);
    }
}
