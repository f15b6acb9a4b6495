/*
 * Each test boots a host, summons a cow at -1 65 8, keeps a reference to it, and stops the host
 * afterwards. Creature kinds are marked in two ways: by looking at a creature and running /prisato
 * mark, or by clicking it with the RTS MARK tool. Each test then checks the stance the server
 * stores for the type id through MobStances. Two tests also check RtsClient.mobMark, the stance
 * label on the client side.
 */
package com.prisato.social;

import static com.prisato.Session.seen;
import static com.prisato.Session.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prisato.MobStances;
import com.prisato.Session;
import com.prisato.client.RtsClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ClientHost;
import net.minecraft.client.main.Host;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Creature marks by chat (looking at a creature) and by the RTS MARK tool. */
class MobStancesTest {
    private Host host;
    private LivingEntity cow;

    @BeforeEach
    void boot() {
        host = Host.boot();
        host.run("/summon minecraft:cow -1 65 8");
        // The box surrounds the summon spot. get(0) throws if the cow is not there.
        cow = (LivingEntity) host.level().getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(-3, 64, 6, 1, 67, 10), e -> e.getType() == EntityType.COW).get(0);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void markByChatReachesTheRtsClient() {
        Session.tableAndRts(host); // the camera looks south over the cow
        String text = seen(() -> {
            // This point is away from the cow, so the first mark finds no creature and the player
            // gets the hint to look at one.
            host.run("look 0.5 70 -20");
            host.run("/prisato mark hostile");
            // This point is on the cow's body, so the friendly mark lands on the cow's kind.
            host.run("look -0.5 65.8 8.5");
            host.run("/prisato mark friendly");
        });
        shows(text, "Look at the creature you want to mark (within 48 blocks) and run this again.",
                "(minecraft:cow) will be never attacked, even on an order.");
        assertEquals(MobStances.Stance.FRIENDLY, MobStances.get(host.server()).of("minecraft:cow"));
        assertEquals(MobStances.Stance.FRIENDLY.ordinal(), RtsClient.mobMark(cow));

        text = seen(() -> {
            host.run("/prisato mark clear");
            // The second clear finds nothing left to clear and reports that it was not marked.
            host.run("/prisato mark clear");
        });
        shows(text, "(minecraft:cow) is no longer marked: judged the usual way again.",
                " was not marked.");
        assertEquals(-1, RtsClient.mobMark(cow));
    }

    @Test
    void markListShowsEachKindAndItsStance() {
        // The zombie is a second kind, so the list has two entries.
        host.run("/summon minecraft:zombie 3 65 8");
        String text = seen(() -> {
            host.run("/prisato mark");
            host.run("look -0.5 65.8 8.5");
            host.run("/prisato mark hostile");
            host.run("look 3.5 66 8.5");
            host.run("/prisato mark neutral");
            host.run("/prisato mark list");
        });
        shows(text, "Nothing is marked.",
                "Marked creatures:\n  minecraft:cow - hostile\n  minecraft:zombie - neutral");
    }

    @Test
    void markToolClickMarksTheKindAndTheClientLabelsIt() {
        Session.tableAndRts(host); // the camera looks south over the cow
        // project turns a world point into screen coordinates. Raising the point by 0.7 aims at
        // the cow's body instead of its feet.
        double[] at = RtsClient.project(Minecraft.getInstance(), cow.position().add(0, 0.7, 0));
        // The click command takes whole numbers, so the projected coordinates are cut to ints.
        String click = "click " + (int) at[0] + " " + (int) at[1]; // where the cow shows on the screen
        String text = seen(() -> {
            ClientHost.handle("key GRAVE_ACCENT"); // the MARK tool, as Hostile
            ClientHost.handle(click);
            host.tick(1);
            ClientHost.handle("screen");
            // N changes the tool's stance, so the second click on the same cow marks it friendly.
            ClientHost.handle("key N"); // Hostile -> Friendly
            ClientHost.handle(click);
            host.tick(1);
            ClientHost.handle("screen");
        });
        shows(text, "[actionbar] Hostile (attacked on sight): ",
                "Cow: hostile",
                "text: 1 kind marked",
                "[actionbar] Friendly (never attacked): ",
                "Cow: friendly");
        assertEquals(MobStances.Stance.FRIENDLY.ordinal(), RtsClient.mobMark(cow));
    }
}
