// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;

/** The player at this client's keyboard, with its connection to the server. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private GameType gameType;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** Host plumbing: the game mode the server gave this player. */
    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    @Override
    protected GameType gameType() {
        // the Player constructor may ask before this class's fields are set
        return gameType == null ? GameType.SURVIVAL : gameType;
    }

    /** Closes the open menu and the screen showing it. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
