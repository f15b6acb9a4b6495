// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;

/**
 * The registry: entries kept in insertion order by id. With a default key, get answers the default
 * entry for an unknown id and getKey the default key for an unknown value.
 */
public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup = new Lookup();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /** Adds an entry; an id may be registered only once. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // No frozen state is kept, so registration is accepted at any time, where the host's
        // registry throws once it has been frozen.
        if (id == null || value == null) throw new NullPointerException("Null id or value for " + key);
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.location());
        }
        byLocation.put(id, value);
        // A value under two ids keeps the first as its key.
        byValue.putIfAbsent(value, id);
        holders.put(id, new Holder.Reference<>(ResourceKey.create(key, id), value));
        toId.putIfAbsent(value, byId.size());
        byId.add(value);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public int getId(T value) {
        // Each read here first calls Bootstrap.bootStrap(), which the host's registry reads do not
        // do.
        Bootstrap.bootStrap();
        synchronized (this) {
            Integer id = toId.get(value);
            // With a default key an unknown value still gives -1 here, where the host's defaulted
            // registry gives the default entry's id.
            return id == null ? -1 : id;
        }
    }

    public T byId(int id) {
        Bootstrap.bootStrap();
        synchronized (this) {
            // With a default key an unknown id still gives null here, unlike the host's defaulted
            // registry, which gives the default entry.
            return id >= 0 && id < byId.size() ? byId.get(id) : null;
        }
    }

    public Set<ResourceLocation> keySet() {
        Bootstrap.bootStrap();
        synchronized (this) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
        }
    }

    @Override
    public T get(ResourceLocation id) {
        Bootstrap.bootStrap();
        synchronized (this) {
            T value = id == null ? null : byLocation.get(id);
            if (value == null && defaultKey != null) value = byLocation.get(defaultKey);
            return value;
        }
    }

    @Override
    public ResourceLocation getKey(T value) {
        Bootstrap.bootStrap();
        synchronized (this) {
            ResourceLocation id = byValue.get(value);
            return id != null ? id : defaultKey;
        }
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        Bootstrap.bootStrap();
        synchronized (this) {
            return Optional.ofNullable(id == null ? null : byLocation.get(id));
        }
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        Bootstrap.bootStrap();
        synchronized (this) {
            return byLocation.containsKey(id);
        }
    }

    /** Iterates a snapshot of the entries in registration order. */
    @Override
    public Iterator<T> iterator() {
        Bootstrap.bootStrap();
        List<T> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(byId);
        }
        return Collections.unmodifiableList(snapshot).iterator();
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return lookup;
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }

    /** Answers lookups through this registry. */
    private final class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
            if (entryKey == null || !entryKey.registry().equals(key.location())) return Optional.empty();
            Bootstrap.bootStrap();
            synchronized (MappedRegistry.this) {
                return Optional.ofNullable(holders.get(entryKey.location()));
            }
        }

        @Override
        public ResourceKey<? extends Registry<? extends T>> key() {
            return key;
        }

        @Override
        public String toString() {
            return "RegistryLookup[" + key.location() + "]";
        }
    }
}
