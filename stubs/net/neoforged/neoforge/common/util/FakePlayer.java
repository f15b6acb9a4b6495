// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no connection, used to act in the world on a player's behalf. Chat to it goes nowhere. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Nobody reads a fake player's chat.
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // Nobody sees a fake player's screen.
    }
}
