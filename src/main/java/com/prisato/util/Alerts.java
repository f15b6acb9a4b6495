package com.prisato.util;

import com.prisato.Config;
import com.prisato.Factions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Alert anti-spam: at most ONE chat line per (player, key) per cooldown window.
 * The map self-caps so it cannot grow without bound.
 */
public final class Alerts {
    private Alerts() {}

    private static final Map<String, Long> LAST = new HashMap<>();

    public static void tell(ServerLevel level, UUID owner, String key, int cooldownTicks, String text) {
        if (owner == null || !Config.SEND_ALERTS.get() || level.getServer() == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player == null) return; // offline
        long now = level.getServer().getTickCount();
        String full = owner + "/" + key;
        Long last = LAST.get(full);
        // A gap shorter than the cooldown is dropped without updating the stamp, so the window
        // runs from the last sent line.
        if (last != null && now - last < cooldownTicks) return;
        // Clearing everything resets every cooldown at once, so a burst of alerts may repeat after
        // the map passes 512 keys.
        if (LAST.size() > 512) LAST.clear(); // crude self-cap
        LAST.put(full, now);
        player.displayClientMessage(Component.literal("[Colony] " + text), false);
    }

    /** Alert the owner AND every ally of the owner. Single-owner callers keep using {@link #tell}. */
    public static void tellFaction(ServerLevel level, UUID owner, String key, int cooldownTicks, String text) {
        // The owner is told first and allies after; each keeps its own cooldown under the same
        // key.
        tell(level, owner, key, cooldownTicks, text);
        if (owner == null || level.getServer() == null || !Config.SEND_ALERTS.get()) return;
        for (UUID ally : Factions.get(level.getServer()).alliesOf(owner))
            tell(level, ally, key, cooldownTicks, text);
    }

    /** Drop a player's alert memory. */
    public static void forget(UUID owner) {
        // Matches on the owner prefix plus the slash, so a key for one owner never matches another
        // owner's full id.
        LAST.keySet().removeIf(k -> k.startsWith(owner + "/"));
    }

    public static void clear() { LAST.clear(); }
}
