// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The running game: its levels by dimension, its players and its tick count. */
public abstract class MinecraftServer {
    /** The key of the overworld dimension. */
    public static final ResourceKey<Level> OVERWORLD_KEY =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    private final Map<ResourceLocation, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final ReloadableServerRegistries.Holder registries = new ReloadableServerRegistries.Holder();
    private final CommandDispatcher<CommandSourceStack> commandDispatcher = new CommandDispatcher<>();
    private int tickCount;
    private boolean pvp = true;

    protected MinecraftServer() {
        Bootstrap.bootStrap();
        this.playerList = new PlayerList(this) {
        };
        this.profileCache = new GameProfileCache(playerList);
    }

    /** Adds (or replaces) the level of its dimension. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension().location(), level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return dimension == null ? null : levels.get(dimension.location());
    }

    public ServerLevel overworld() {
        return getLevel(OVERWORLD_KEY);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
        return commandDispatcher;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: the count goes up, every level ticks, then ServerTickEvent.Post is posted. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick(() -> true);
        // Only Post is posted in this stub; NeoForge also posts ServerTickEvent.Pre before the
        // levels tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean allowed) {
        this.pvp = allowed;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return registries;
    }
}
