// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
