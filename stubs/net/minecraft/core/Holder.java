// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A handle on a value, usually a registry entry. */
public interface Holder<T> {
    T value();

    /** A holder for a value that needs no registry; it is a Reference with no key. */
    static <T> Holder.Reference<T> direct(T value) {
        // Minecraft gives a Holder.Direct here, not a keyless Reference.
        return new Reference<>(null, value);
    }

    /** A registry entry: its key (null for a direct holder) and its value. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Direct holder has no key: " + value);
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
