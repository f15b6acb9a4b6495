/*
 * Each test boots a host where Dev is the host player, logs in Bob, and stops the host at the end.
 * host.run(command) runs a command as Dev and host.run(bob, command) runs it as Bob. Output is
 * captured with seen and checked in order with shows, and faction state is read through
 * Factions.get(server). Several tests start from redWithBob, which puts Dev and Bob together in
 * Red. Each test then checks one rule of ranks, invites, leaving or disbanding.
 */
package com.prisato.social;

import static com.prisato.Session.redWithBob;
import static com.prisato.Session.seen;
import static com.prisato.Session.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.Factions;

import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /prisato faction commands of two players, Dev and Bob, and the Colony screen's Create. */
class FactionsTest {
    private Host host;
    private ServerPlayer bob;

    @BeforeEach
    void boot() {
        host = Host.boot();
        bob = host.login("Bob");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void infoListsMembersRanksAndOpenInvites() {
        String text = seen(() -> {
            // Bob runs this before any faction exists, so it gives the no-faction reply.
            host.run(bob, "/prisato faction");
            host.run("/prisato faction create Red");
            host.run("/prisato faction invite Bob");
            host.run(bob, "/prisato faction info");
            // Dev's info lists Bob under the unanswered invites and not as a member.
            host.run("/prisato faction info");
        });
        shows(text, "You are in no faction.",
                "You are invited to: Red - /prisato faction accept <name>",
                "Faction Red (1):\n  Dev - Leader (you)\nInvited, not yet answered: Bob");
    }

    @Test
    void colonyScreenCreatesAFactionAndShowsIt() {
        host.run("use 2 64 0"); // the starter table
        // This second use opens the table placed by the first.
        host.run("use 2 65 0");
        String text = seen(() -> {
            ClientHost.handle("button Enter RTS");
            host.tick(2);
            // These clicks are screen coordinates, so a change to the RTS or Colony layout will
            // send them to the wrong widget.
            ClientHost.handle("click 340 198"); // the banner in the dock: the Colony screen
            ClientHost.handle("click 100 95"); // the name field
            ClientHost.handle("hold LEFT_SHIFT");
            ClientHost.handle("key R");
            ClientHost.handle("release LEFT_SHIFT");
            ClientHost.handle("key E");
            ClientHost.handle("key D");
            ClientHost.handle("button Create");
            host.tick(1);
            ClientHost.handle("screen");
        });
        shows(text, "Faction Red created, and you lead it.",
                "text: Your faction: Red (1) - you are leader",
                "button [Invite]");
        // of returns the name of the faction a player is in.
        assertEquals("Red", Factions.get(host.server()).of(host.player().getUUID()));
    }

    @Test
    void inviteTellsBothAndIsNotRepeated() {
        host.run("/prisato faction create Red");
        String text = seen(() -> {
            host.run("/prisato faction invite Bob");
            // The second invite finds the first one still unanswered and is refused.
            host.run("/prisato faction invite Bob");
        });
        shows(text, "Dev invited you to the faction Red. /prisato faction accept Red to join",
                "Invited Bob to Red.",
                "They have already been invited and have not answered yet.");
    }

    @Test
    void acceptJoinsAndDeclineSpendsTheInvite() {
        ServerPlayer carol = host.login("Carol");
        host.run("/prisato faction create Red");
        host.run("/prisato faction invite Bob");
        host.run("/prisato faction invite Carol");
        String text = seen(() -> {
            // Bob accepts with a lowercase "red" and still joins, and the reply repeats the name
            // as he typed it.
            host.run(bob, "/prisato faction accept red");
            // Declining uses up Carol's invite, so her accept right after finds no invite left.
            host.run(carol, "/prisato faction decline Red");
            host.run(carol, "/prisato faction accept Red");
        });
        shows(text, "You joined the faction red.",
                "[Faction] Bob joined the faction.",
                "You turned down the invitation to Red.\nYou have no standing invitation");
        Factions factions = Factions.get(host.server());
        assertTrue(factions.allied(host.player().getUUID(), bob.getUUID()));
        // An empty string means Carol is in no faction.
        assertEquals("", factions.of(carol.getUUID()));
    }

    @Test
    void kickNeedsTheRankAndTellsTheKicked() {
        redWithBob(host, bob);
        String text = seen(() -> {
            // Bob, a plain member, tries to kick the leader and is refused for his rank.
            host.run(bob, "/prisato faction kick Dev");
            host.run("/prisato faction kick Bob");
        });
        shows(text, "Your rank in the faction does not allow that.",
                "You were removed from the faction.",
                "Removed Bob from the faction.");
        assertEquals("", Factions.get(host.server()).of(bob.getUUID()));
    }

    @Test
    void promoteDemoteAndTransfer() {
        redWithBob(host, bob);
        String text = seen(() -> {
            host.run("/prisato faction promote Bob");
            // Bob is now officer and Dev is leader, so the demote is refused as aimed at the same
            // rank or higher.
            host.run(bob, "/prisato faction demote Dev");
            // After the transfer Bob leads and Dev drops to officer, as Bob's info then lists.
            host.run("/prisato faction transfer Bob");
            host.run(bob, "/prisato faction info");
        });
        shows(text, "[Faction] Bob is now officer of the faction.\nBob is now officer.",
                "They are the same rank as you or higher.",
                "Faction Red (2):\n  Bob - Leader (you)\n  Dev - Officer");
    }

    @Test
    void theLeaderLeavesAndTheNextMemberLeads() {
        redWithBob(host, bob);
        String text = seen(() -> {
            // The leader leaves and the remaining member, Bob, becomes leader.
            host.run("/prisato faction leave");
            host.run(bob, "/prisato faction info");
        });
        shows(text, "[Faction] Dev left the faction.\nYou left your faction.",
                "Faction Red (1):\n  Bob - Leader (you)");
    }

    @Test
    void onlyTheLeaderDisbandsAndMembersAreTold() {
        redWithBob(host, bob);
        String text = seen(() -> {
            // Bob's disband is refused for his rank. Dev's disband then succeeds and Bob is told.
            host.run(bob, "/prisato faction disband");
            host.run("/prisato faction disband");
            host.run(bob, "/prisato faction");
        });
        shows(text, "Your rank in the faction does not allow that.",
                "[Faction] Red was disbanded. You no longer share colonies with its members.\nFaction Red disbanded.",
                "You are in no faction.");
        // exists is false once the faction is disbanded.
        assertTrue(!Factions.get(host.server()).exists("Red"), "Red is gone");
    }
}
