// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/**
 * Host plumbing: posted on the mod bus once per registry (blocks, items, block entity types, entity
 * types, menus, in that order) so deferred registers fill it.
 */
public class RegisterEvent extends Event {
    /**
     * Unlike NeoForge, holds only the key: no registry, no register methods.
     */
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        if (registryKey == null) {
            throw new IllegalArgumentException("registry key is null");
        }
        this.registryKey = registryKey;
    }

    /** The registry being filled. */
    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }
}
