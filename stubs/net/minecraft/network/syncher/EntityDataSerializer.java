// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.syncher;

/** The kind of value a synched data slot holds. */
public interface EntityDataSerializer<T> {
}
