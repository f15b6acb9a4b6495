/*
 * Tracks two one-time events for each player through flags in the player's persistent data: a
 * manual popup and a starter Command Table. On login the manual is scheduled in the static
 * MANUAL_DUE map, each server tick sends it to players whose time has come, and logout drops any
 * pending entry. Clone copies both flags onto the new player entity so neither event runs again.
 */
package com.prisato;

import com.prisato.network.OpenManualPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "prisato")
public class PlayerEvents {
    private static final String GIVEN_KEY = "prisato_starter_table";
    private static final String MANUAL_KEY = "prisato_manual_shown";

    /** Players owed a one-time manual popup, and the server tick at which it opens. */
    private static final Map<UUID, Integer> MANUAL_DUE =
            new HashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();

        // The shown flag is set when the popup is scheduled, not when it is sent. A player who
        // logs out within the 100 ticks therefore never gets the manual, because onLogout drops
        // the entry and later logins skip it.
        if (Config.SHOW_MANUAL_ON_JOIN.get() && !data.getBoolean(MANUAL_KEY)) {
            data.putBoolean(MANUAL_KEY, true);
            // Opened 100 ticks (5 seconds) after login, see onServerTick.
            MANUAL_DUE.put(player.getUUID(), player.server.getTickCount() + 100);
        }

        // This branch runs independently of the manual branch. Its flag is written before the item
        // is handed out.
        if (!Config.GIVE_STARTER_TABLE.get() || data.getBoolean(GIVEN_KEY)) {
            return;
        }
        data.putBoolean(GIVEN_KEY, true);

        ItemStack table = new ItemStack(ModRegistry.COMMAND_TABLE_ITEM.get());
        // When the inventory cannot take the table, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(table)) {
            player.drop(table, false);
        }
        player.displayClientMessage(Component.translatable("message.prisato.starter_table"), false);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (MANUAL_DUE.isEmpty()) return;
        int now = event.getServer().getTickCount();
        // An entry is removed once due, whether or not the player is online. For example, a login
        // at tick 1000 stores 1100, so the entry is kept through tick 1099.
        MANUAL_DUE.entrySet().removeIf(entry -> {
            if (now < entry.getValue()) return false;
            ServerPlayer player =
                    event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                PacketDistributor.sendToPlayer(
                        player, new OpenManualPayload());
            }
            return true;
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry is enough here, because the manual flag is already set and a later
        // login will not schedule the popup again.
        MANUAL_DUE.remove(event.getEntity().getUUID());
    }

    // Carry the starter-table and manual flags across respawn / end-portal clones so
    // neither is handed out a second time.
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Flags are only ever copied when true, so a clone never clears a flag.
        if (event.getOriginal().getPersistentData().getBoolean(GIVEN_KEY))
            event.getEntity().getPersistentData().putBoolean(GIVEN_KEY, true);
        if (event.getOriginal().getPersistentData().getBoolean(MANUAL_KEY))
            event.getEntity().getPersistentData().putBoolean(MANUAL_KEY, true);
    }
}
