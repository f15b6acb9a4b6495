/*
 * Each test boots its own Host and stops it, mostly in a finally block, so one test's world never
 * reaches the next. The tests drive the game through launcher lines and client button names, and
 * read what the player was shown through Session.seen. Config values are static and outlive a
 * host, so a test that changes one sets it before booting and puts it back after stopping. The two
 * helpers run in order: table places the starter table and waits for its worker, and enterRts
 * opens that table's screen and switches to the RTS view.
 */
package com.prisato.admin;

import static com.prisato.Session.redWithBob;
import static com.prisato.Session.seen;
import static com.prisato.Session.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.prisato.Config;
import com.prisato.blueprint.DesignWorld;
import com.prisato.client.ManualScreen;
import com.prisato.client.RtsClient;
import com.prisato.client.RtsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Diagnostics, the command set a server allows, and what happens around logins, deaths and stops. */
class AdminTest {
    /** The starter table at 2 65 0 and, 20 ticks on, its first worker. */
    private static void table(Host host) {
        // The player's first use places the starter table without aiming first; twenty ticks give
        // it time to bring out its first worker.
        host.run("use 2 64 0");
        host.tick(20);
    }

    private static void enterRts(Host host) {
        // Using the table opens its screen, whose Enter RTS button the client presses; two ticks
        // let the switch arrive before the screen is checked.
        host.run("use 2 65 0");
        ClientHost.handle("button Enter RTS");
        host.tick(2);
        assertInstanceOf(RtsScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void perfReportsTimingsAndResets() {
        Host host = Host.boot();
        try {
            table(host);
            host.run("/prisato perf reset"); // the counters outlive a server: start from nothing
            // Twenty ticks at 50 ms each fill the one second that the report covers.
            host.tick(20);
            String text = seen(() -> {
                host.run("/prisato perf");
                host.run("/prisato perf reset");
                host.run("/prisato perf");
            });
            // The first report has a workers line; the reset just before the second report leaves
            // no ticks counted, so its total reads 0.00 ms per tick.
            shows(text, "\n  workers ", "RTS Colony timings reset.\nRTS Colony timings over the last 1 s"
                    + " (a server tick is 50 ms):\n  all of it together: 0.00 ms per tick");
        } finally {
            host.stop();
        }
    }

    @Test
    void helpListsOnlyTheVerbsTheServerAllows() {
        // Set before booting, and emptied again in the finally block so that later tests find no
        // verb disabled.
        Config.DISABLED_COMMANDS.set(List.of("Mine"));
        Host host = Host.boot();
        try {
            String text = seen(() -> {
                host.run("/prisato help");
                host.run("/prisato mine");
                host.run("/mine");
            });
            shows(text, "  /chop - the workers cut the trees");
            assertFalse(text.contains("  /mine - "), text);
            // Splitting with limit -1 gives one more piece than there are matches: three pieces
            // mean two rejections, one for /prisato mine and one for /mine.
            assertEquals(2, text.split("Unknown", -1).length - 1, text);
        } finally {
            host.stop();
            Config.DISABLED_COMMANDS.set(List.of());
        }
    }

    @Test
    void shortCommandsFollowTheSettingAndOnlyGuardTakesArea() {
        Host host = Host.boot();
        String text = seen(() -> {
            // With short commands on, /where and /follow answer without an Unknown line, and
            // /guard area takes its first corner.
            host.run("/where");
            host.run("/follow area");
            host.run("/guard area");
        });
        host.stop();
        shows(text, "\"area\" only works with /guard (/guard area).",
                "First corner set at 0, 0.");
        assertFalse(text.contains("Unknown"), text);

        // With short commands off, the bare /where is unknown, while the full /prisato guard area
        // still works.
        Config.SHORT_COMMANDS.set(false);
        Host without = Host.boot();
        try {
            text = seen(() -> {
                without.run("/where");
                without.run("/prisato guard area");
            });
            // /where runs first, so its rejection opens the captured text.
            assertTrue(text.startsWith("Unknown command"), text);
            shows(text, "First corner set at 0, 0.");
        } finally {
            without.stop();
            Config.SHORT_COMMANDS.set(true);
        }
    }

    @Test
    void logoutForgetsTheHalfSetGuardCorner() {
        Host host = Host.boot();
        try {
            // Were the first corner remembered across the logout, the second /guard area would not
            // answer with the first-corner line again.
            ServerPlayer bob = host.login("Bob");
            host.run(bob, "/guard area");
            host.logout(bob);
            ServerPlayer back = host.login("Bob");
            String text = seen(() -> host.run(back, "/guard area"));
            assertTrue(text.startsWith("First corner set at 0, 0."), text);
        } finally {
            host.stop();
        }
    }

    @Test
    void rtsEndsOnDimensionChangeAndOnRespawn() {
        Host host = Host.boot();
        try {
            table(host);
            enterRts(host);
            ServerPlayer dev = host.player();
            // Moving into the design dimension must close the RTS screen and end the client's RTS
            // state.
            dev.teleportTo(host.server().getLevel(DesignWorld.DIM), 0.5, 65, 0.5, java.util.Set.of(), 0, 0);
            assertNull(Minecraft.getInstance().screen);
            assertFalse(RtsClient.isActive());

            // Back in the overworld, one tick passes before the RTS is entered a second time, this
            // time to test death.
            dev.teleportTo(host.level(), 0.5, 65, 0.5, java.util.Set.of(), 0, 0);
            host.tick(1);
            enterRts(host);
            dev.setHealth(0.0F);
            host.tick(21); // dead, then up again
            assertTrue(dev.isAlive());
            assertNull(Minecraft.getInstance().screen);
            assertFalse(RtsClient.isActive());
        } finally {
            host.stop();
        }
    }

    @Test
    void serverStopForgetsTheOldWorldsTables() {
        Host host = Host.boot();
        // The first host has no finally block; it is stopped as soon as its output is captured.
        table(host);
        String text = seen(() -> {
            host.run("/farm");
            host.run("/prisato zones");
        });
        host.stop();
        shows(text, "  Farm zone 1  at -4, -4");

        // A fresh boot must list no zones, so tables from the stopped server are not carried over.
        Host next = Host.boot();
        try {
            text = seen(() -> next.run("/prisato zones"));
            assertEquals("You have no automatic zones (on loaded tables).\n", text);
        } finally {
            next.stop();
        }
    }

    @Test
    void manualOpensOnFirstJoinAfterFiveSeconds() {
        Host host = Host.boot();
        try {
            // Ninety-nine ticks leave the screen empty and the hundredth opens the manual: 100
            // ticks at 50 ms each are five seconds.
            host.tick(99);
            assertNull(Minecraft.getInstance().screen);
            host.tick(1);
            assertInstanceOf(ManualScreen.class, Minecraft.getInstance().screen);
        } finally {
            host.stop();
        }
    }

    @Test
    void hostileNearTheTableAlertsTheOwnerAndHisAllyOnce() {
        Host host = Host.boot();
        try {
            ServerPlayer bob = host.login("Bob");
            // The second player joins the owner's faction, which makes him an ally who also
            // receives table alerts.
            redWithBob(host, bob);
            host.run("/summon minecraft:cow 2 65 6"); // within 8 blocks of the table: seen or not, it counts
            host.run("look 2.5 65.8 6.5");
            // The player looks at the cow first, so the mark command applies to that cow.
            host.run("/prisato mark hostile");
            host.run("use 2 64 0");
            // Two hundred ticks are ten seconds; the alert must appear exactly twice, once for the
            // owner and once for the ally, and never repeat.
            String text = seen(() -> host.tick(200));
            String alert = "[Colony] Hostile creatures are near your Command Table at 2, 65, 0.\n";
            assertEquals(2, text.split(java.util.regex.Pattern.quote(alert), -1).length - 1, text);
        } finally {
            host.stop();
        }
    }
}
