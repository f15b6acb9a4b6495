// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.common.util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Hands out one fake player per level and profile (same id and name), made on first request. */
public final class FakePlayerFactory {
    private static final String MINECRAFT_NAME = "[Minecraft]";
    private static final UUID MINECRAFT_ID =
            UUID.nameUUIDFromBytes(("FakePlayer:" + MINECRAFT_NAME).getBytes(StandardCharsets.UTF_8));

    private record Key(ServerLevel level, UUID id, String name) {
    }

    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    static {
        // A stopped server's levels are gone; so are their fake players.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            synchronized (PLAYERS) {
                PLAYERS.clear();
            }
        });
    }

    private FakePlayerFactory() {
    }

    /** The shared fake player named "[Minecraft]" of this level. */
    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, new GameProfile(MINECRAFT_ID, MINECRAFT_NAME));
    }

    /** The fake player of this level with the profile's id and name, created on first use. */
    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        if (level == null || profile == null) {
            throw new IllegalArgumentException("a fake player needs a level and a profile");
        }
        Key key = new Key(level, profile.getId(), profile.getName());
        synchronized (PLAYERS) {
            return PLAYERS.computeIfAbsent(key, k -> new FakePlayer(level, profile));
        }
    }
}
