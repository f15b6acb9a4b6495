// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/** Facts about the game build: the stand-in plays Minecraft 1.21.1, data version 3955. */
public class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(3955);

        @Override
        public DataVersion getDataVersion() {
            return dataVersion;
        }

        @Override
        public String toString() {
            return "1.21.1";
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
