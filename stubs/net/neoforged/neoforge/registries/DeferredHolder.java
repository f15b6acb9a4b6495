// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A registry entry that exists only once its registry has been filled. get() throws until the
 * owning {@link DeferredRegister} has registered it.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private volatile T value;

    DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    @Override
    public T get() {
        T v = value;
        // An unbound holder throws IllegalStateException here. NeoForge's DeferredHolder throws
        // NullPointerException.
        if (v == null) {
            throw new IllegalStateException("registry object " + id + " of " + registryKey.location()
                    + " is not registered yet");
        }
        return v;
    }

    public ResourceLocation getId() {
        return id;
    }

    boolean isBound() {
        return value != null;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeferredHolder[" + registryKey.location() + " / " + id + "]";
    }
}
