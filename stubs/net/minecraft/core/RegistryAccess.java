// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Gives registries (and their lookups) by the registry's key. */
public interface RegistryAccess extends HolderLookup.Provider {

    /** Knows no registry. */
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override
        public <T> Optional<? extends Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return "RegistryAccess.EMPTY";
        }
    };

    /** Answers with the registries of BuiltInRegistries. */
    RegistryAccess BUILTIN = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<? extends Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> registryKey) {
            // Read when asked, not when this constant is made, so no class is initialised early.
            List<Registry<?>> all = List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                    BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.FLUID, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    BuiltInRegistries.MENU);
            for (Registry<?> registry : all) {
                if (registry instanceof MappedRegistry<?> mapped && mapped.key().equals(registryKey)) {
                    return Optional.of((Registry<T>) registry);
                }
            }
            return Optional.empty();
        }

        @Override
        public String toString() {
            return "RegistryAccess.BUILTIN";
        }
    };

    <T> Optional<? extends Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> registryKey);

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        Optional<? extends Registry<T>> registry = this.<T>registry(registryKey);
        if (registry.isEmpty()) return Optional.empty();
        return Optional.of(registry.get().asLookup());
    }
}
