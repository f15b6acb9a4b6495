// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The data-driven registries of a running server (only the loot tables here). */
public class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public static class Holder {
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return LootTable.forKey(key);
        }
    }
}
