// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.sounds;

/** The volume category a sound plays under. */
public enum SoundSource {
    /**
     * Minecraft defines more categories.
     */
    BLOCKS,
    NEUTRAL,
    PLAYERS
}
