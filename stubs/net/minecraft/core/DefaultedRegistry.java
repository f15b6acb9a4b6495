// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.core;

/** A registry whose get answers a default entry for unknown ids. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
