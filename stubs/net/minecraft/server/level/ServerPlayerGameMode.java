// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** The game mode of one player (survival at first). */
public class ServerPlayerGameMode {
    private GameType gameMode = GameType.byId(0);

    /**
     * Unlike Minecraft's, takes no player.
     */
    ServerPlayerGameMode() {
    }

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    /** Sets the mode; false when the player already had it. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }
}
