// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerPlayer;

/** Names and ids of the players online now or seen before. */
public class GameProfileCache {
    private final PlayerList players;
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public GameProfileCache(PlayerList players) {
        this.players = players;
    }

    /** Remembers a profile. */
    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        byId.put(profile.getId(), profile);
    }

    /** The profile of that name, ignoring case: online players first, then remembered ones. */
    public Optional<GameProfile> get(String name) {
        if (name == null) return Optional.empty();
        ServerPlayer online = players.getPlayerByName(name);
        if (online != null) return Optional.of(online.getGameProfile());
        // Minecraft can also ask the profile service about an unknown name.
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<GameProfile> get(UUID id) {
        if (id == null) return Optional.empty();
        ServerPlayer online = players.getPlayer(id);
        if (online != null) return Optional.of(online.getGameProfile());
        return Optional.ofNullable(byId.get(id));
    }
}
