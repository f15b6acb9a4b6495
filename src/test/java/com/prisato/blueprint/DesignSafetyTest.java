package com.prisato.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prisato.Session;
import com.prisato.client.DesignScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A design session survives a re-login in the plot, and ends on death or a re-login elsewhere. */
class DesignSafetyTest {
    private Host host;
    private ServerPlayer dev;

    @BeforeEach
    void boot() {
        host = Host.boot();
        dev = host.player();
        // bread to stash; the table, the RTS, P, a new design "a"
        host.run("/give minecraft:bread 3");
        Session.placeTable(host);
        // The separator is escaped because split() takes a regex, where a bare "|" would split
        // between every character.
        for (String line : "use 2 65 0|button Enter RTS|key P|tick 2|click 50 200|key A|button New|tick 2".split("\\|")) host.run(line);
        assertEquals(DesignWorld.DIM, dev.level().dimension());
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void dyingInThePlotEndsTheSessionWhereItBegan() {
        assertInstanceOf(DesignScreen.class, Minecraft.getInstance().screen);
        // the game respawns a player as a new entity: the session goes over to it
        ServerPlayer respawned = new ServerPlayer(host.server(), dev.serverLevel(), dev.getGameProfile());
        // The last argument marks the copy as caused by death.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, dev, true));
        assertTrue(DesignWorld.inSession(respawned));

        dev.setHealth(0.0F);
        host.tick(21); // dead, then up again
        // After death and respawn the session is over. The player is back where it began, in
        // survival, with the bread returned.
        assertFalse(DesignWorld.inSession(dev));
        assertEquals(host.level(), dev.level());
        assertEquals(new Vec3(0.5, 65, 0.5), dev.position());
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertEquals(3, Session.count(dev, Items.BREAD));
        assertNull(Minecraft.getInstance().screen); // the editor closed
    }

    @Test
    void reloginInThePlotReopensTheMenuElsewhereEndsTheSession() {
        host.run("button Keep building");
        // Logging back in inside the plot reopens the design menu.
        relogin();
        assertInstanceOf(DesignScreen.class, Minecraft.getInstance().screen);

        // found outside the design world at login, the session is stale: ended
        dev.teleportTo(host.level(), 5.5, 65, 5.5, java.util.Set.of(), 0, 0);
        relogin();
        assertFalse(DesignWorld.inSession(dev));
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertEquals(3, Session.count(dev, Items.BREAD));
    }

    /** Dev logs out and in, client and server. */
    private void relogin() {
        // The client logs out first, then the server logs Dev out and in. Two ticks let the login
        // handling run.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(dev));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev));
        host.tick(2);
    }
}
