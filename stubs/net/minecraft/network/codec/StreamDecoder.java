// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
