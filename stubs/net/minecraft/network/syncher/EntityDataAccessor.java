// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.syncher;

/** A synched data slot: its id within the entity's class hierarchy and the kind of its value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
