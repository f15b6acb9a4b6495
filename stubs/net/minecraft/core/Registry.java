// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Entries by id (MappedRegistry is the implementation). */
public interface Registry<T> extends Iterable<T> {
    HolderLookup.RegistryLookup<T> asLookup();

    boolean containsKey(ResourceLocation id);

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    Optional<T> getOptional(ResourceLocation id);
}
