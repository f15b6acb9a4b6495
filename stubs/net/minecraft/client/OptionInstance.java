// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client;

import java.util.Objects;

/** One setting of the options screen and its current value. */
public final class OptionInstance<T> {
    private final String key;
    private T value;

    OptionInstance(String key, T initial) {
        this.key = key;
        this.value = Objects.requireNonNull(initial);
    }

    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
