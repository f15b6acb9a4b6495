// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/** The game version a world is saved with. */
public interface WorldVersion {
    DataVersion getDataVersion();
}
